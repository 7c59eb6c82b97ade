package com.jalrovo.proj

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.ui.activity.HomeActivity
import com.jalrovo.proj.ui.activity.MainActivity
import com.jalrovo.proj.ui.activity.sacn.ScanActivity
import com.jalrovo.proj.utils.mediaplay.MediaPlayerUtils
import host.Inverter
import host.VendorServer
import org.junit.Assert.assertEquals
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Test helper: an inverter in range and the screens the app opens, driven as Android would (a started screen is
 * launched by next(), a finished one is destroyed).
 */
class InverterScreens {
    val app = RuntimeEnvironment.getApplication()!!
    val inverter: Inverter
    private val open = mutableListOf<ActivityController<out Activity>>()

    init {
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        VendorServer.start()
        inverter = Inverter.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Home as the app reaches it: the scan connects the saved inverter, opens Home once notifications are on, and
     * Home shows the inverter's first status.
     */
    fun home(): HomeActivity {
        SPreferences.updateDevice(DeviceEntity(inverter.name, Inverter.MAC))
        launch(ScanActivity::class.java, Intent(app, ScanActivity::class.java))
        val home = next(HomeActivity::class.java)
        idle(1000)
        return home
    }

    /** The scan as MainActivity (or from) opens it. */
    fun scan(from: Activity = open(MainActivity::class.java)): ScanActivity {
        ScanActivity.start(from)
        return next(ScanActivity::class.java)
    }

    /** Runs what is due in the next ms milliseconds, then destroys the finished screens. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        open.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.close() }
    }

    /** Launches the screen the app started last, which must be of class cls; an open singleTask one gets it, as on Android. */
    fun <T : Activity> next(cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        val running = open.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing }
        if (running == null || app.packageManager.getActivityInfo(intent!!.component!!, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return launch(cls, intent)
        }
        open.drop(open.indexOf(running) + 1).forEach { it.get().finish() }
        running.newIntent(intent)
        idle()
        return cls.cast(running.get())
    }

    /** Opens cls as a user would, closed again by close(). */
    fun <T : Activity> open(cls: Class<T>): T = launch(cls, Intent(app, cls))

    private fun <T : Activity> launch(cls: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        open += controller
        idle()
        return controller.get()
    }

    /** Whether Home's bell is ringing. */
    fun ringing(home: HomeActivity) =
        (HomeActivity::class.java.getDeclaredField("mediaPlay").apply { isAccessible = true }.get(home) as MediaPlayerUtils).isPlaying

    fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle(100)
    }

    /** The row at position of a list, laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun close() {
        open.reversed().filter { !it.get().isDestroyed }.forEach { it.close() }
        SPreferences.clear()
        ScanActivity.isAlive = false
        stopKoin()
    }
}
