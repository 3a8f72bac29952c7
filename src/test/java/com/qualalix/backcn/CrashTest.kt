/*
 * Checks the crash path under Robolectric. CrashHandler is handed an uncaught exception, and it
 * must upload one report with the message and device details and end with exit status 0. It must
 * also start RemindActivity, which shows the unknown-error text and the report button.
 */
package com.qualalix.backcn

import com.qualalix.backcn.exception.CrashHandler
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashTest {

    @get:Rule
    val host = BackCNHost()

    /** Turns CrashHandler's System.exit into an exception, so that this JVM lives on. */
    private class NoExit : SecurityManager() {
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
        override fun checkPermission(perm: Permission?) {}
    }

    @Test
    fun crashIsUploadedAndTheCrashScreenOpens() {
        // Counts the reports already held so that only the one this crash adds is checked;
        // single() fails if the crash adds none or more than one.
        val reports = host.server.crashReports.size
        @Suppress("DEPRECATION")
        System.setSecurityManager(NoExit())
        try {
            CrashHandler.INSTANCE.uncaughtException(Thread.currentThread(), IllegalStateException("line list broke"))
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        val report = host.server.crashReports.drop(reports).single()
        assertTrue(report, report.contains("line list broke") && report.contains("Device Model") && report.contains("versionName"))

        // The crash screen is the next activity that the application was asked to start.
        val crashScreen = shadowOf(host.app).nextStartedActivity
        assertEquals(RemindActivity::class.java.name, crashScreen.component?.className)
        val remind = Robolectric.buildActivity(RemindActivity::class.java, crashScreen).setup().get()
        assertEquals(remind.getString(R.string.unknown_error), remind.text(R.id.remindText))
        assertEquals(remind.getString(R.string.report), remind.text(R.id.remindOptButton))
    }
}
