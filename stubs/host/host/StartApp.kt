/*
 * The start: runs BackCN in Robolectric, its host here, as a user starts it (the launcher's
 * MainActivity, with BackCNHost doing the device's part and the stand-in API server answering)
 * and prints what the first screen shows.
 */
package host

import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualalix.backcn.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val host = BackCNHost()
        val activity = host.launch()
        // The start's checks (version, DNS, account) run in the background: give them a moment.
        host.runUntil(activity, 3000) { false }
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        println("BackCN: ${nav.menu.findItem(nav.selectedItemId).title} tab")
        println("  line:     ${activity.findViewById<TextView>(R.id.selectLineTxtView).text}")
        println("  button:   ${activity.findViewById<Button>(R.id.speed_cl_button).text}")
        println("  validity: ${activity.findViewById<TextView>(R.id.validTimeTxtView).text}")
        println("  product:  ${activity.findViewById<TextView>(R.id.productTxtView).text}")
    }
}
