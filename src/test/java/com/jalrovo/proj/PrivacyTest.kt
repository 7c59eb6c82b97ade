/*
 * Opens SettingsActivity directly and taps its privacy row, then checks that the started intent
 * names WebPreviewActivity. That activity is launched with the same intent. After the looper
 * idles, its container holds a WebView whose last loaded URL ends with "#privacy.cfm", together
 * with a ProgressBar. The back icon finishes the page. Koin's global context is stopped after each
 * test.
 */
package com.jalrovo.proj

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.jalrovo.proj.ui.activity.SettingsActivity
import com.jalrovo.proj.ui.activity.WebPreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings opens the privacy page in a web view with a progress bar; back closes it. */
@RunWith(RobolectricTestRunner::class)
class PrivacyTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * A depth-first search returning the first view of type cls, or null when the subtree has
     * none.
     */
    private fun <T : View> find(view: View, cls: Class<T>): T? = when {
        cls.isInstance(view) -> cls.cast(view)
        // firstNotNullOfOrNull stops at the first child subtree that contains a match.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
        else -> null
    }

    @Test
    fun privacyOpensPageAndBackCloses() {
        // Built without InverterScreens, so no inverter or saved device exists here.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<TextView>(R.id.tvPrivacy).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebPreviewActivity::class.java.name, intent.component!!.className)

        // The captured intent is passed on, so whatever Settings put into it reaches the web page.
        val page = Robolectric.buildActivity(WebPreviewActivity::class.java, intent).setup().get()
        // Idling lets the page add its web view and progress bar to the container before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        val container = page.findViewById<ViewGroup>(R.id.containerView)
        val web = find(container, WebView::class.java)!!
        // Only the existence of a progress bar is asserted, through the non-null check.
        find(container, ProgressBar::class.java)!!
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("#privacy.cfm"))

        page.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(page.isFinishing)
    }
}
