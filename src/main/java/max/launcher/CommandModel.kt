/*
 * One remote command, such as open or uninstall, with its target package.
 */
package max.launcher

data class CommandModel(
    val command: String,
    val packageName: String
)
