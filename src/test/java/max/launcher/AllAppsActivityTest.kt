/*
 * Checks that the all-apps grid lists installed launcher apps sorted by label, and that tapping
 * one starts that package's activity.
 */
package max.launcher

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AllAppsActivityTest {

    @Test
    fun gridListsOtherAppsByNameAndLaunchesThem() {
        installLaunchable("com.zeta", "Zeta")
        installLaunchable("com.alfa", "Alfa")
        installLaunchable("com.meio", "Meio")
        val grid = Robolectric.buildActivity(AllAppsActivity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.all_apps_recycler_view)
        // Robolectric does not lay out views by itself; measuring and laying out at 1920×1080
        // makes the RecyclerView create child views that can be read and clicked.
        grid.measure(0, 0)
        grid.layout(0, 0, 1920, 1080)

        val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.app_name).text.toString() }
        assertEquals(listOf("Alfa", "Meio", "Zeta"), names)
        // After sorting, index 1 is Meio, so com.meio must be the package started.
        grid.getChildAt(1).performClick()
        assertEquals("com.meio", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.packageName)
    }
}
