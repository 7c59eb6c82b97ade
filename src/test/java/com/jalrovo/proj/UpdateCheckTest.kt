/*
 * Robolectric tests of the version check made when a screen opens, answered by VendorServer.
 * Writing Version 1.2.0 into the server's data makes MainActivity, ScanActivity and HomeActivity
 * each show an update dialog that a touch outside does not close. Its confirm button opens the
 * DownUrl, or the market link once a store app resolves it. Unedited server data gives no dialog,
 * and a stopped server gives no dialog and an ErrorState in the view model. open() waits on the
 * OkHttp dispatcher so each check runs after the replies are handled.
 */
package com.jalrovo.proj

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalrovo.core.base.BaseActivity
import com.jalrovo.core.viewmodel.ErrorState
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.ui.activity.MainActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import host.StandIns
import host.VendorServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The version check against the vendor server and the update dialog it leads to. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIns.install("proj", app)

    @After
    fun tearDown() {
        SPreferences.clear()
        ScanActivity.isAlive = false
        stopKoin()
    }

    /** Opens the screen and idles the main looper until the app's requests have been answered. */
    private fun <T : Activity> open(cls: Class<T>): T {
        val screen = Robolectric.buildActivity(cls).setup().get()
        // The app's OkHttpClient comes from Koin, and its dispatcher shows whether requests are
        // still running or queued. The loop alternates idling the looper with 20 ms sleeps until
        // none are left, giving up after 100 rounds (about 2 s of sleeping).
        val calls = GlobalContext.get().get<OkHttpClient>().dispatcher
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.runningCallsCount() + calls.queuedCallsCount() == 0) break
            Thread.sleep(20)
        }
        // One more idle runs anything posted to the main looper after the last call finished.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /**
     * A dialog counts as the update dialog only when tv_title shows update_title. Then its
     * tv_confirm is returned; otherwise the result is null.
     */
    private fun updateButton(screen: Activity): View? =
        screen.window.decorView.findViewById<TextView>(R.id.tv_title)
            ?.takeIf { it.text == screen.getString(R.string.update_title) }
            ?.let { screen.window.decorView.findViewById(R.id.tv_confirm) }

    @Test
    fun newerVersionShowsUpdateDialogOnMainScanAndHome() {
        // The server's Android entry is edited in place, so every screen opened in this test sees
        // Version 1.2.0.
        val version = VendorServer.data.getAsJsonObject("AppApi").getAsJsonObject("Android")
        version.addProperty("Version", "1.2.0")
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"))
        listOf(MainActivity::class.java, ScanActivity::class.java, HomeActivity::class.java).forEachIndexed { i, cls ->
            // From Scan on, a store app handles the market link; before, only the download URL can open.
            if (i == 1) shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
            })
            val screen = open(cls)
            val button = updateButton(screen)
            assertNotNull(cls.simpleName, button)
            // The decor view's last child is clicked. The update button still being found
            // afterwards shows the dialog stays open.
            val decor = screen.window.decorView as ViewGroup
            decor.getChildAt(decor.childCount - 1).performClick() // a touch outside the dialog
            assertNotNull(updateButton(screen))
            // Earlier starts are cleared so that nextStartedActivity below is the one launched by
            // the button's click.
            shadowOf(app).clearNextStartedActivities()
            button!!.performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // At i == 0 no store resolves the market link, so DownUrl is expected. At i == 1 and 2
            // the market link itself is expected.
            assertEquals(if (i == 0) version.get("DownUrl").asString else store.dataString, opened.dataString)
        }
    }

    @Test
    fun sameVersionShowsNoDialog() {
        // With the server's data untouched, the same check finds no update dialog on MainActivity.
        assertNull(updateButton(open(MainActivity::class.java)))
    }

    @Test
    fun unreachableServerShowsNoDialogAndPostsError() {
        // With the server stopped the request fails. The ErrorState is read from the view model's
        // LiveData after open() has idled the looper.
        VendorServer.stop()
        val screen = open(MainActivity::class.java)
        assertNull(updateButton(screen))
        assertTrue((screen as BaseActivity).getViewModel()!!.mStateLiveData.value is ErrorState)
    }
}
