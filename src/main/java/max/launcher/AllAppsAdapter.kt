/*
 * Shows a fixed list of AppInfo entries in a RecyclerView. It inflates one item_app_grid row per
 * view holder and fills in the icon and label when a row is bound. Clicks are handed back to the
 * caller through onItemClick with the tapped entry, and the adapter starts nothing itself.
 */
package max.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AllAppsAdapter(
    private val context: Context,
    private val appList: List<AppInfo>,
    private val onItemClick: (AppInfo) -> Unit
) : RecyclerView.Adapter<AllAppsAdapter.AppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_app_grid, parent, false)
        return AppViewHolder(v)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = appList[position]
        holder.appName.text = app.name
        holder.appIcon.setImageDrawable(app.icon)
        // Each bind replaces the listener, so a recycled row always reports the entry it was last
        // bound to.
        holder.itemView.setOnClickListener {
            onItemClick(app)
        }
    }

    override fun getItemCount(): Int = appList.size

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val appIcon: ImageView = itemView.findViewById(R.id.app_icon)
        val appName: TextView = itemView.findViewById(R.id.app_name)
    }
}
