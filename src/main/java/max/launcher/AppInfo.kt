/*
 * Holds one app's label, package name and icon for the grid list.
 */
package max.launcher

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable
)
