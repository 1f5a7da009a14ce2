/*
 * Gates the launcher behind a server-side activation check tied to a six-character code taken from
 * the device's Android ID. On creation it first asks the server for app info on a worker thread. A
 * forced newer version is downloaded with a progress dialog and handed to the system installer;
 * otherwise a self-rescheduling runnable polls the activation status every five seconds. All
 * network work runs on plain threads and returns through runOnUiThread, since views may only be
 * touched on the main thread. An active, unexpired status stops polling and replaces this task
 * with MainActivity.
 */
package max.launcher

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class ActivationActivity : AppCompatActivity() {

    private lateinit var txtCode: TextView
    private lateinit var txtDeviceId: TextView
    private lateinit var txtMsg: TextView
    private lateinit var imgSettings: ImageView

    private val TAG = "ActivationActivity"
    /**
     * Read lazily, first on the worker thread in checkAppUpdate, and falls back to 1 when the
     * package info can't be read.
     */
    private val currentVersion: Int by lazy { getVersionCode() }
    /**
     * Holds the activation code shown to the user and sent to the server; it is filled in onCreate
     * before any network call reads it.
     */
    private var code = ""
    private val handler = Handler(Looper.getMainLooper())
    private val checkInterval: Long = 5000

    /**
     * Only set by showProgressDialog, so it stays null unless an update download started; the
     * null-safe calls below rely on that.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Bound from the dialog layout in showProgressDialog, which must run before downloadAndInstall
     * updates these views.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var txtPercent: TextView

    // Cliente próprio para o download do APK
    private val downloadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        txtCode = findViewById(R.id.txtCode)
        txtDeviceId = findViewById(R.id.txtDeviceId)
        txtMsg = findViewById(R.id.txtMsg)
        imgSettings = findViewById(R.id.imgSettings)

        // Opens the system settings screen; if that activity can't be started, the Wi-Fi settings
        // screen is tried instead.
        imgSettings.setOnClickListener {
            try {
                val intent = Intent(Settings.ACTION_SETTINGS)
                startActivity(intent)
            } catch (e: Exception) {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            }
        }

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Keeps the last six characters, left-pads shorter IDs with zeros and uppercases them: an
        // ID ending in f60718 gives F60718, and an ID of abc gives 000ABC.
        code = androidId.takeLast(6).padStart(6, '0').uppercase(Locale.ROOT)
        txtCode.text = code
        // Groups the full ID in pairs for display, so a1b2c3 is shown as a1:b2:c3.
        val formattedDeviceId = androidId.chunked(2).joinToString(":")
        txtDeviceId.text = "ID do Dispositivo: $formattedDeviceId"

        txtMsg.text = "Buscando Ativação\nCódigo: $code"

        // Polling starts only after the update check answers, so a download and the activation
        // check never start together; a failed check also falls through to polling.
        checkAppUpdate { hasUpdate, apkUrl ->
            if (hasUpdate && apkUrl != null) {
                showProgressDialog()
                downloadAndInstall(apkUrl)
            } else {
                handler.post(checkStatusRunnable)
            }
        }
    }

    /**
     * Reports (true, url) only when the server forces an update and its version is newer: local 12
     * with server 13 and force_update true downloads, while force_update false or server 12
     * continues to activation. Missing keys or bad JSON land in the catch and report (false,
     * null).
     */
    private fun checkAppUpdate(onResult: (Boolean, String?) -> Unit) {
        Thread {
            try {
                val urls = ServerResolver.buildApiUrls("app_info.php")
                // Only the second element of the returned pair is used, as the response body text.
                val body = NetworkClient.getTextWithFallback(urls).second

                val json = JSONObject(body)
                val serverVersion = json.getInt("latest_version")
                val forceUpdate = json.getBoolean("force_update")
                val apkUrl = json.getString("apk_url")

                Log.d(TAG, "VERSÃO LOCAL: $currentVersion | SERVIDOR: $serverVersion")

                runOnUiThread {
                    if (forceUpdate && serverVersion > currentVersion) {
                        onResult(true, apkUrl)
                    } else {
                        onResult(false, null)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro update", e)
                runOnUiThread {
                    // Messages mentioning SSL or hostname get a hint about the device clock, since
                    // a wrong date and time commonly breaks certificate checks; other errors only
                    // go to the log.
                    val msg = e.message ?: ""
                    // Se for SSL Handshake, avisa o usuário
                    if (msg.contains("SSL", ignoreCase = true) || msg.contains("hostname", ignoreCase = true)) {
                        txtMsg.text = "Erro de SSL/Host. Verifique Data/Hora do aparelho e tente novamente."
                        txtMsg.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                    }
                    onResult(false, null)
                }
            }
        }.start()
    }

    private fun downloadAndInstall(urlApk: String) {
        Thread {
            try {
                val request = Request.Builder().url(urlApk).build()
                downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    val body = response.body ?: throw Exception("Body vazio")

                    // Written to the app-specific external files directory, overwriting any
                    // earlier update.apk.
                    val file = File(getExternalFilesDir(null), "update.apk")
                    
                    val inputStream = body.byteStream()
                    val buffer = ByteArray(4096)
                    var totalBytesRead = 0L
                    var bytesRead: Int
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported.
                    val fileSize = body.contentLength()

                    FileOutputStream(file).use { outputStream ->
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            if (fileSize > 0) {
                                // Multiplied as a Long before dividing, so large files don't
                                // overflow: 2,000,000 of 8,000,000 bytes gives 25.
                                val progress = ((totalBytesRead * 100) / fileSize).toInt()
                                runOnUiThread {
                                    progressBar.progress = progress
                                    txtPercent.text = "$progress%"
                                }
                            }
                        }
                    }
                    inputStream.close()
                    // Install starts only after the output stream is closed, so the installer gets
                    // the complete file.
                    installApk(file)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro download", e)
                runOnUiThread {
                    txtMsg.text = "Erro no download"
                    txtMsg.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                    progressDialog?.dismiss()
                    // A failed download falls back to polling activation, so the user isn't left
                    // on a stuck dialog.
                    handler.post(checkStatusRunnable)
                }
            }
        }.start()
    }

    private fun getVersionCode(): Int {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from Android P on; older versions only offer the deprecated
            // Int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pInfo.versionCode
        } catch (e: Exception) {
            Log.e(TAG, "Erro versionCode", e)
            1
        }
    }

    private fun installApk(file: File) {
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws; the content URI lets the installer read a file in the app's own
        // storage.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.data = uri
        // The read grant is what allows the installer to open the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    private fun showProgressDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_progress_download, null)
        progressBar = dialogView.findViewById(R.id.progressBar)
        txtPercent = dialogView.findViewById(R.id.txtPercent)
        builder.setView(dialogView)
        // Not cancelable, so the user can't dismiss it while the download runs.
        builder.setCancelable(false)
        progressDialog = builder.create()
        // Transparent window background, so only the inflated layout's own background shows.
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.show()
    }

    private fun checkStatus() {
        Thread {
            try {
                val urls = ServerResolver.buildApiUrls("check_activation.php?code=$code")
                
                val body = NetworkClient.getTextWithFallback(urls).second

                val json = JSONObject(body)
                // A missing status counts as pending, which reaches the else branch and keeps
                // showing the waiting text.
                val status = json.optString("status", "pending")
                val expirationDateStr = json.optString("expiration_date", "")

                runOnUiThread {
                    val red = ContextCompat.getColor(this, android.R.color.holo_red_dark)
                    val white = ContextCompat.getColor(this, android.R.color.white)

                    var isExpired = false
                    // Also treats the literal text null as no date, since optString can return it
                    // for a JSON null.
                    if (expirationDateStr.isNotEmpty() && expirationDateStr != "null") {
                        try {
                            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                            // Parses to midnight at the start of that day in the default time
                            // zone, so the account counts as expired from the first moment of the
                            // expiration day itself.
                            val exp = sdf.parse(expirationDateStr)
                            if (exp != null && Date().after(exp)) isExpired = true
                        } catch (e: Exception) {
                            Log.e(TAG, "Erro data", e)
                        }
                    }

                    // Only active without a past expiration date opens the launcher; blocked and
                    // expired show red messages while polling continues, and any other status
                    // shows the waiting text in white.
                    when (status) {
                        "blocked" -> {
                            txtMsg.text = "O código $code está bloqueado."
                            txtMsg.setTextColor(red)
                        }
                        "expired" -> {
                            txtMsg.text = "Assinatura Expirada!\nCódigo: $code"
                            txtMsg.setTextColor(red)
                        }
                        "active" -> {
                            // Ativo, mas com data de expiração já vencida
                            if (isExpired) {
                                txtMsg.text = "Assinatura Expirada!\nCódigo: $code"
                                txtMsg.setTextColor(red)
                            } else {
                                startMainActivity()
                            }
                        }
                        else -> {
                            txtMsg.text = "Buscando Ativação\nCódigo: $code"
                            txtMsg.setTextColor(white)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro status", e)
                runOnUiThread {
                    txtMsg.text = "Erro: " + e.localizedMessage
                    txtMsg.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
                }
            }
        }.start()
    }

    private fun startMainActivity() {
        // Stops the polling before leaving so no further checks start.
        handler.removeCallbacks(checkStatusRunnable)
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("activation_code", code)
        // Clearing the task drops this activity from the back stack, so Back from MainActivity
        // can't return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Runs one check and re-posts itself every checkInterval until it is removed in
     * startMainActivity or onDestroy.
     */
    private val checkStatusRunnable = object : Runnable {
        override fun run() {
            checkStatus()
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onDestroy() {
        // Removes pending polls so the handler doesn't keep starting checks after the activity is
        // gone.
        handler.removeCallbacks(checkStatusRunnable)
        super.onDestroy()
    }
}
