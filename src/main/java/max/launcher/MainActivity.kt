/*
 * Shows the server's app catalog in a horizontal list and opens the all-apps screen from a button.
 * It also polls the server for remote commands every five seconds. The activation code comes from
 * the launch intent and is sent with every poll. runCommand carries out each returned command in
 * order. The polling runnable reposts itself on a main-thread handler until onDestroy removes it.
 */
package max.launcher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MainActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView

    private val TAG = "MainActivity"
    private var code = ""
    private val handler = Handler(Looper.getMainLooper())
    private val checkInterval: Long = 5000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A missing extra leaves the code empty, so polls then ask for "commands.php?code=".
        code = intent.getStringExtra("activation_code") ?: ""

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        findViewById<Button>(R.id.btn_all_apps).setOnClickListener {
            startActivity(Intent(this, AllAppsActivity::class.java))
        }

        // Only the first base URL is used here; first() throws if ServerResolver.baseUrls is
        // empty.
        MaxApi.fetchApps(ServerResolver.buildApiUrls("apps.php").first()) { apps ->
            recyclerView.adapter = AppsAdapter(this, apps)
        }

        handler.post(checkCommandsRunnable)
    }

    private fun runCommand(command: CommandModel) {
        // An "open" for a package with no launch intent starts nothing, and an unknown or empty
        // command is only logged.
        when (command.command) {
            "open" -> packageManager.getLaunchIntentForPackage(command.packageName)?.let { startActivity(it) }
            "uninstall" -> startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${command.packageName}")))
            else -> Log.w(TAG, "Comando desconhecido: $command")
        }
    }

    private val checkCommandsRunnable = object : Runnable {
        override fun run() {
            MaxApi.fetchCommands(ServerResolver.buildApiUrls("commands.php?code=$code").first()) { commands ->
                commands.forEach { runCommand(it) }
            }
            // The next poll is scheduled every time, so a poll that returns no commands is still
            // followed by another 5000 ms later.
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onDestroy() {
        // Without this, the handler would keep running the runnable and holding the destroyed
        // activity it refers to.
        handler.removeCallbacks(checkCommandsRunnable)
        super.onDestroy()
    }
}
