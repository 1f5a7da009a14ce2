/*
 * One catalog entry: display name, package, APK link and icon link.
 */
package max.launcher

data class AppModel(
    val name: String,
    val packageName: String,
    val apkUrl: String,
    val iconUrl: String
)
