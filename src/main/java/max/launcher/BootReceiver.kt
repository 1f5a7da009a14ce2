/*
 * Starts ActivationActivity in a new task when the device reports a finished boot, sent either as
 * the standard BOOT_COMPLETED action or as the QUICKBOOT_POWERON action string. Any other intent
 * is only logged. If the activity fails to start, the error is caught and logged instead of thrown
 * from the receiver.
 */
package max.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("BootReceiver", "BOOT_COMPLETED recebido!")

        if (intent?.action == Intent.ACTION_BOOT_COMPLETED ||
            intent?.action == "android.intent.action.QUICKBOOT_POWERON") {

            val launchIntent = Intent(context, ActivationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                context.startActivity(launchIntent)
                Log.d("BootReceiver", "Launcher iniciado após o boot!")
            } catch (e: Exception) {
                Log.e("BootReceiver", "Erro ao iniciar launcher: ${e.message}")
            }
        }
    }
}
