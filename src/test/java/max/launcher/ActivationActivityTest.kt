/*
 * Robolectric tests for the activation screen, run against the mock server from ServerTest. Each
 * test scripts the server's answers by path with respond and builds the activity through its full
 * lifecycle. It then uses waitFor to drive the main looper until the screen text, the dialog or
 * the recorded intents reflect those answers.
 */
package max.launcher

import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import okhttp3.mockwebserver.MockResponse
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest : ServerTest() {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setAndroidId() {
        // Set before every test so the device ID has known digits; the test expects them displayed
        // in colon-separated pairs.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private fun start() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun ActivationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsCodeAndDeviceIdAndPollsWhenNoUpdateIsForced() {
        // Version 1 with force_update true must not lead to a download: only the two requests
        // checked below may reach the server.
        respond("/app_info.php", """{"latest_version": 1, "force_update": true, "apk_url": "x"}""")
        respond("/check_activation.php?code=ABCDEF", """{"status": "pending"}""")
        val activity = start()

        assertEquals("ABCDEF", activity.text(R.id.txtCode))
        assertEquals("ID do Dispositivo: 01:23:45:67:89:ab:cd:ef", activity.text(R.id.txtDeviceId))
        waitFor { server.requestCount == 2 }
        // takeRequest returns requests in arrival order, so this also proves that app_info.php is
        // asked before activation is checked.
        assertEquals("/app_info.php", server.takeRequest().path)
        assertEquals("/check_activation.php?code=ABCDEF", server.takeRequest().path)
        assertEquals("Buscando Ativação\nCódigo: ABCDEF", activity.text(R.id.txtMsg))
    }

    @Test
    fun settingsIconOpensSystemSettings() {
        start().findViewById<android.view.View>(R.id.imgSettings).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun forcedNewerVersionIsDownloadedAndInstalled() {
        // The APK link points back at the mock server, so the download is served by the respond
        // call below.
        respond("/app_info.php", """{"latest_version": 2, "force_update": true, "apk_url": "${server.url("/update.apk")}"}""")
        respond("/update.apk", "APK nova")
        start()

        val install = waitForStartedActivity()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The installer receives a content URI from the app's file provider, while the file itself
        // is written to the external files directory.
        assertEquals("content://max.launcher.provider/files/update.apk", install.data.toString())
        assertEquals("APK nova", File(app.getExternalFilesDir(null), "update.apk").readText())
        // The progress dialog must have reached 100% once the whole body is written.
        assertEquals("100%", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtPercent).text.toString())
    }

    @Test
    fun failedDownloadShowsErrorAndGoesOnPolling() {
        // No response is scripted for /none.apk, so the dispatcher's 404 makes the download fail.
        respond("/app_info.php", """{"latest_version": 2, "force_update": true, "apk_url": "${server.url("/none.apk")}"}""")
        // The 500 ms header delay keeps the "blocked" answer from arriving before the download
        // error is shown, so both messages are seen in turn.
        responses["/check_activation.php?code=ABCDEF"] = MockResponse().setBody("""{"status": "blocked"}""").setHeadersDelay(500, TimeUnit.MILLISECONDS)
        val activity = start()
        waitFor { activity.text(R.id.txtMsg) == "Erro no download" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        waitFor { activity.text(R.id.txtMsg) == "O código ABCDEF está bloqueado." }
    }

    @Test
    fun refusedActivationShowsItsMessage() {
        respond("/app_info.php", """{"latest_version": 1, "force_update": false, "apk_url": ""}""")
        // An active status whose expiration date has passed must show the same message as an
        // expired one.
        val cases = mapOf(
            """{"status": "blocked"}""" to "O código ABCDEF está bloqueado.",
            """{"status": "expired"}""" to "Assinatura Expirada!\nCódigo: ABCDEF",
            """{"status": "active", "expiration_date": "2020-01-31"}""" to "Assinatura Expirada!\nCódigo: ABCDEF"
        )
        for ((body, message) in cases) {
            // respond replaces the previous body for this path, and each pass starts a fresh
            // activity.
            respond("/check_activation.php?code=ABCDEF", body)
            val activity = start()
            waitFor { activity.text(R.id.txtMsg) == message }
        }
        responses["/check_activation.php?code=ABCDEF"] = MockResponse().setResponseCode(500)
        val activity = start()
        waitFor { activity.text(R.id.txtMsg) == "Erro: HTTP 500" }
        // A failed activation check must show the HTTP status and start no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
