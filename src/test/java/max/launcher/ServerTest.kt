/*
 * Shared test setup gives each test a fresh MockWebServer. The server answers by request path from
 * the responses map, with 404 for anything not scripted. ServerResolver is pointed at this server
 * before any app code builds a URL. waitFor and waitForStartedActivity then drive the main looper,
 * where results from app threads arrive, until a condition holds.
 */
package max.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.FileProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Instala no gerenciador de pacotes um app com atividade MAIN/LAUNCHER, como o aparelho teria
fun installLaunchable(packageName: String, label: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val component = ComponentName(packageName, "$packageName.Main")
    // addActivityIfNotPresent reuses an existing component, so a second call for the same package
    // only changes its label.
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

// Base dos testes: o servidor (MockWebServer) responde por caminho, e ServerResolver aponta para ele
open class ServerTest {

    val server = MockWebServer()
    val responses = mutableMapOf<String, MockResponse>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                responses[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // This runs before any activity starts, so every URL the app builds from ServerResolver
        // reaches this server.
        ServerResolver.baseUrls = listOf(server.url("/").toString())
        // O FileProvider guarda as pastas numa cache estática; cada teste tem outra pasta externa
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.shutdown()

    fun respond(path: String, body: String) {
        responses[path] = MockResponse().setBody(body)
    }

    // Roda a fila da thread principal até a condição valer (as threads da app postam nela)
    fun waitFor(condition: () -> Boolean) {
        // 400 tries with 25 ms sleeps give about 10 seconds before the test fails.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("a condição não se cumpriu")
    }

    fun waitForStartedActivity(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        waitFor { started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; started != null }
        return started!!
    }
}
