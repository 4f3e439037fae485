/*
 * Checks that the crash reporter installed by onCreate posts an uncaught exception to the mock
 * server's /api/crash route and then passes the same throwable to the handler that was the default
 * before it. The server URL must be saved before onCreate runs.
 */
package app.rosa.assistant

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CrashReportTest : RosaTestSupport() {

    @Test fun anUncaughtExceptionIsReportedThenHandedOn() {
        // The previous default handler is kept so the finally block restores it, even when an
        // assertion fails.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            runBlocking { app.prefs.setServerUrl(server.url("/").toString()) }
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            app.onCreate() // installs the reporter over the handler set above
            val crash = IllegalStateException("kaputt")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            // single() needs exactly one recorded report at this point, with no waiting, so the
            // report must be posted before uncaughtException returns.
            val report = crashes.single()
            assertEquals("uncaught:IllegalStateException", report.getString("where"))
            assertEquals("kaputt", report.getString("message"))
            assertTrue(report.getString("stack").contains("CrashReportTest"))
            // assertSame shows the very throwable was passed on, not a wrapper or a copy.
            assertSame(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
