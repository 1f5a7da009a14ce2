/*
 * Wraps one shared OkHttp client, with a 15 s connect timeout and a 30 s read timeout, for
 * blocking GET requests. get sends the request and turns any non-2xx status into an IOException.
 * It then hands the still-open response to a reader. The text helpers and the file download are
 * all built on get; the text helpers add ordered fallback across several URLs.
 */
package max.launcher

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NetworkClient {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun <T> get(url: String, read: (Response) -> T): T {
        // The reader must consume the body within this call, because use closes the response as
        // soon as the reader returns or throws.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return read(response)
        }
    }

    // Tenta cada URL em ordem; devolve (URL que respondeu, corpo) ou lança o último erro
    fun getTextWithFallback(urls: List<String>): Pair<String, String> {
        var lastError: Exception = IOException("Nenhum servidor")
        for (url in urls) {
            try {
                // Any failure moves on to the next URL, whether it is a network error, a bad
                // status or a missing body; an empty list throws IOException("Nenhum servidor").
                return Pair(url, get(url) { it.body!!.string() })
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError
    }

    // A URL e, se for HTTP, a mesma com HTTPS (nunca volta de HTTPS para HTTP)
    fun getTextSmart(url: String): Pair<String, String> =
        getTextWithFallback(if (url.startsWith("http://")) listOf(url, url.replaceFirst("http://", "https://")) else listOf(url))

    fun downloadToFile(url: String, file: File, onProgress: (Int) -> Unit) {
        get(url) { response ->
            val body = response.body!!
            // contentLength is -1 when the size is unknown, and then no progress is reported at
            // all.
            val fileSize = body.contentLength()
            var totalBytesRead = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        // For example, 8192 of 20000 bytes gives 819200 / 20000 = 40. The product
                        // is taken in Long so that large files don't overflow, and the same
                        // percent can be reported more than once.
                        if (fileSize > 0) onProgress(((totalBytesRead * 100) / fileSize).toInt())
                    }
                }
            }
        }
    }
}
