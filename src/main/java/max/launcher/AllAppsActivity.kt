/*
 * Shows every launchable app except this launcher in a four-column grid, sorted by name, and
 * starts the chosen app through its launch intent. The list is built once in onCreate and handed
 * to AllAppsAdapter together with the click callback.
 */
package max.launcher

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AllAppsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AllAppsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_apps)

        recyclerView = findViewById(R.id.all_apps_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(this, 4) // 4 colunas como uma gaveta de apps

        val apps = getInstalledApps()

        adapter = AllAppsAdapter(this, apps) { appInfo ->
            val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(appInfo.packageName)
            if (launchIntent != null) {
                startActivity(launchIntent)
            }
        }

        recyclerView.adapter = adapter
    }

    private fun getInstalledApps(): List<AppInfo> {
        val pm: PackageManager = packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = ArrayList<AppInfo>()

        // Matches activities declaring MAIN with LAUNCHER; an app with several such activities
        // appears once per activity.
        val resolveInfoList: List<ResolveInfo> = pm.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfoList) {
            val label = resolveInfo.loadLabel(pm).toString()
            val packageName = resolveInfo.activityInfo.packageName
            val icon = resolveInfo.loadIcon(pm)
            
            // Evite incluir o seu próprio launcher na lista
            if (packageName != this.packageName) {
                 apps.add(AppInfo(label, packageName, icon))
            }
        }
        // Ordena a lista alfabeticamente
        if (apps.size > 1) {
            // Uses String's case-sensitive order, so zoom comes after both Alarm and Zebra.
            apps.sortBy { it.name }
        }
        return apps
    }
}
