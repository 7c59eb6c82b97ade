/*
 * Checks DeviceManageViewModel.getBindDevices against the JSON that VendorServer serves. With the
 * default data, both bound devices arrive as a Success. A non-zero code turns into a Failure
 * carrying an ErrorState, which is also posted to mStateLiveData. A request whose only observer
 * has already left posts no state. A separate check shows that the OkHttpClient taken from Koin
 * adds an Authorization header only after a token is saved. Each test starts from
 * StandIns.install, and tearDown clears the saved preferences and stops Koin, so the next install
 * begins from nothing.
 */
package com.jalrovo.proj

import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.jalrovo.core.viewmodel.ErrorState
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.model.SPreferences
import com.jalrovo.proj.viewmodel.DeviceManageViewModel
import host.StandIns
import host.VendorServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The bound devices the vendor server holds reach DeviceManageViewModel. */
@RunWith(RobolectricTestRunner::class)
class BindDevicesTest {

    @Before
    fun setUp() = StandIns.install("proj", RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        SPreferences.clear()
        stopKoin()
    }

    private fun <T> await(data: LiveData<T>): T? {
        // The empty observer keeps the LiveData active for the rest of the test and is never
        // removed.
        data.observeForever {}
        // Up to 100 rounds of about 20 ms each, so it gives up after roughly two seconds and
        // returns null.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (data.value != null) break
            Thread.sleep(20)
        }
        return data.value
    }

    @Test
    fun serverListIsDelivered() {
        val result = await(GlobalContext.get().get<DeviceManageViewModel>().getBindDevices())
        // The cast fails with a ClassCastException if the model delivered a Failure instead.
        val devices = (result as Results.Success).data
        assertEquals(listOf("Inverter 1", "Inverter 2"), devices.map(DeviceEntity::name))
        assertEquals("11:22:33:44:55:02", devices[1].mac)
    }

    @Test
    fun nonZeroCodeIsFailureAndPosted() {
        // Changing the shared "devices" response before the request makes the server answer with
        // code 401 and the given message.
        VendorServer.data.getAsJsonObject("devices").addProperty("code", 401)
        VendorServer.data.getAsJsonObject("devices").addProperty("msg", "not signed in")
        val model = GlobalContext.get().get<DeviceManageViewModel>()
        val error = ((await(model.getBindDevices())) as Results.Failure).error as ErrorState
        assertEquals(401, error.code)
        assertEquals("not signed in", error.message)
        // The same ErrorState object is returned in the result and posted as the model's state.
        assertSame(error, model.mStateLiveData.value)
    }

    @Test
    fun requestLeftWithoutObserversPostsNoFailure() {
        val model = GlobalContext.get().get<DeviceManageViewModel>()
        // The server answers nothing while its lock is held, so the request is still running when the list is left.
        synchronized(VendorServer::class.java) {
            val devices = model.getBindDevices()
            val observer = Observer<Any> {}
            // Adding and at once removing the observer makes the LiveData active for a moment and
            // then inactive, as when the list screen is left.
            devices.observeForever(observer)
            devices.removeObserver(observer)
            // Six seconds of looper time pass while the server is still blocked, so any timeout or
            // failure path gets its chance to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        }
        assertNull(model.mStateLiveData.value)
    }

    @Test
    fun authorizationIsSentOnlyWithAToken() {
        val client = GlobalContext.get().get<OkHttpClient>()
        fun sentAuthorization(): String? {
            var sent: String? = null
            // newBuilder copies the client with its interceptors, and this one is added last, so
            // it sees the header as the earlier interceptors left it.
            client.newBuilder().addInterceptor { sent = it.request().header("Authorization"); it.proceed(it.request()) }.build()
                .newCall(Request.Builder().url(System.getProperty("vendor.base.url") + "devices").build()).execute().close()
            return sent
        }
        // No token has been saved yet, so no header is expected.
        assertNull(sentAuthorization())
        @Suppress("UNCHECKED_CAST")
        val preferences = SPreferences::class.java.getDeclaredField("mPreferences\$delegate").apply { isAccessible = true }.get(SPreferences) as Lazy<SharedPreferences>
        // commit writes the token synchronously, so the very next request can already read it.
        preferences.value.edit().putString("token", "abc").commit()
        // The saved token "abc" is sent as "Bearer abc".
        assertEquals("Bearer abc", sentAuthorization())
    }
}
