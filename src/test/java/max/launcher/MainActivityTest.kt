/*
 * Each test starts MainActivity with activation code ABCDEF and scripts server answers by path. It
 * then reads results from the laid-out catalog list, the progress overlay and the intents that
 * Robolectric records. The catalog, the commands and most downloads go to the mock server. One
 * HTTPS download goes instead to a raw socket server built here, which makes TLS fail.
 */
package max.launcher

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

// A ativação continua valendo: a tela inicial é aberta direto, como a ActivationActivity a abre
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Picasso takes its context from this provider, so it is registered before any activity
        // loads catalog icons.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "max.launcher.com.squareup.picasso")
    }

    private fun start(): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("activation_code", "ABCDEF")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun catalog(activity: MainActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter is set only inside the fetchApps callback, so a non-null adapter means the
        // catalog answer has arrived.
        waitFor { list.adapter != null }
        list.measure(0, 0)
        // Layout makes the list create rows that can then be read, focused and clicked.
        list.layout(0, 0, 1920, 400)
        return list
    }

    private fun app(name: String, pkg: String, apkUrl: String) =
        """{"name": "$name", "package": "$pkg", "apk_url": "$apkUrl", "icon_url": "${server.url("/icon.png")}"}"""

    @Test
    fun catalogShowsAppsAndOpensInstalledOnesAndTheDrawer() {
        installLaunchable("com.filmes.tv", "Filmes")
        // Filmes' package is written as an HTTPS URL, yet the test expects clicking it to launch
        // com.filmes.tv; Jogos is not installed.
        respond("/apps.php", "[${app("Filmes", "https://com.filmes.tv/", "x")}, ${app("Jogos", "com.jogos", "x")}]")
        val activity = start()
        val list = catalog(activity)

        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtName).text.toString() }
        assertEquals(listOf("Filmes", "Jogos"), names)
        assertTrue(list.getChildAt(1).requestFocus())
        // A focused catalog item is expected to be raised to elevation 12.
        assertEquals(12f, list.getChildAt(1).elevation)
        list.getChildAt(0).performClick()
        assertEquals("com.filmes.tv", shadowOf(app).nextStartedActivity.component!!.packageName)

        activity.findViewById<View>(R.id.btn_all_apps).performClick()
        assertEquals(AllAppsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // Servidor só de HTTP que fecha na hora as conexões TLS, para que o HTTPS falhe
    @Volatile
    private var requestLine = ""

    private fun plainHttpServer(body: String): Int {
        val socket = ServerSocket(0)
        thread(isDaemon = true) {
            // Each connection is closed by use after one answer, and the daemon thread keeps
            // accepting until the JVM exits.
            while (true) socket.accept().use { connection ->
                val input = connection.getInputStream().bufferedReader()
                input.mark(1)
                // A first byte of 0x16 marks a TLS handshake record, so an HTTPS client gets no
                // reply and its connection is dropped.
                if (input.read() == 0x16) return@use
                input.reset()
                // Only a plain-HTTP request gets this far, so an empty requestLine proves no
                // request ever came over HTTP.
                requestLine = input.readLine()
                while (input.readLine().isNotEmpty()) continue
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            }
        }
        return socket.localPort
    }

    @Test
    fun missingAppIsDownloadedAndInstalledWithLinksKeptWellFormed() {
        // The APK link has a doubled slash after the host; the assertion below expects fetchApps
        // to collapse it into a single one.
        respond("/apps.php", "[${app("Jogos", "com.jogos", server.url("/").toString() + "//uploads/jogos.apk")}]")
        respond("/uploads/jogos.apk", "APK")
        var apps = emptyList<AppModel>()
        // fetchApps is called directly here to check the parsed links before the same catalog is
        // used through the UI.
        MaxApi.fetchApps(server.url("/apps.php").toString()) { apps = it }
        waitFor { apps.isNotEmpty() }
        assertEquals(server.url("/uploads/jogos.apk").toString(), apps[0].apkUrl)
        assertEquals(server.url("/icon.png").toString(), apps[0].iconUrl)

        val activity = start()
        val overlay = activity.findViewById<View>(R.id.progressContainer)
        catalog(activity).getChildAt(0).performClick()
        // The overlay must be visible as soon as the missing app is clicked.
        assertEquals(View.VISIBLE, overlay.visibility)
        val install = waitForStartedActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://max.launcher.provider/files/temp.apk", install.data.toString())
        // The overlay hides once the install is handed off, and the progress text stays at 100%.
        waitFor { overlay.visibility == View.GONE }
        assertEquals("100%", activity.findViewById<TextView>(R.id.progressText).text.toString())
    }

    @Test
    fun failedHttpsDownloadIsNotRetriedOverHttp() {
        // The HTTPS link's port belongs to the plain server, so the TLS handshake is cut off and
        // the download fails.
        respond("/apps.php", "[${app("Jogos", "com.jogos", "https://localhost:${plainHttpServer("APK")}/uploads/jogos.apk")}]")
        val activity = start()
        catalog(activity).getChildAt(0).performClick()
        waitFor { activity.findViewById<View>(R.id.progressContainer).visibility == View.GONE }
        assertEquals("", requestLine)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun remoteCommandsAreCarriedOut() {
        installLaunchable("com.filmes.tv", "Filmes")
        // The commands are an open for an installed app, an uninstall, an empty command, and an
        // open for a blank package that has no launch intent.
        respond("/commands.php?code=ABCDEF", """[{"command": "open", "packageName": "com.filmes.tv"},
            {"command": "uninstall", "packageName": "com.jogos"}, {"command": "", "packageName": "com.filmes.tv"},
            {"command": "open", "packageName": " "}]""")
        start()

        val uninstall = waitForStartedActivity() // o mais recente vem primeiro
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.jogos", uninstall.data.toString())
        assertEquals("com.filmes.tv", shadowOf(app).nextStartedActivity.component!!.packageName)
        // Only two activities may start: the empty command and the blank package must start
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedCatalogLeavesTheListEmpty() {
        server.shutdown()
        // With the server down, the adapter must still be set, but with no items.
        assertEquals(0, catalog(start()).adapter!!.itemCount)
    }
}
