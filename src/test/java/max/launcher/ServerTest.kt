package max.launcher

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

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
        ServerResolver.baseUrls = listOf(server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    fun respond(path: String, body: String) {
        responses[path] = MockResponse().setBody(body)
    }

    // Roda a fila da thread principal até a condição valer (as threads da app postam nela)
    fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("a condição não se cumpriu")
    }
}
