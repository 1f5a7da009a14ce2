/*
 * Sends broadcasts and checks which activity each one starts, if any. Both boot actions must open
 * the activation screen, and any other action must start nothing.
 */
package max.launcher

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun broadcast(action: String): Intent? {
        app.sendBroadcast(Intent(action))
        // Delivery is queued on the main looper; idling it runs the receiver before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootActionsStartActivationAndOthersDoNot() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            val started = broadcast(action)!!
            assertEquals(ActivationActivity::class.java.name, started.component!!.className)
            // Starting an activity from a receiver, outside any activity, needs
            // FLAG_ACTIVITY_NEW_TASK, so that bit is checked by masking.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        assertNull(broadcast(Intent.ACTION_SCREEN_ON))
    }
}
