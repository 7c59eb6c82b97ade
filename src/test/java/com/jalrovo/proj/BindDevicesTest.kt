package com.jalrovo.proj

import android.os.Looper
import androidx.lifecycle.LiveData
import com.jalrovo.core.viewmodel.ErrorState
import com.jalrovo.proj.base.Results
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.viewmodel.DeviceManageViewModel
import host.StandIns
import host.VendorServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** K12: the bound devices the vendor server holds reach DeviceManageViewModel. */
@RunWith(RobolectricTestRunner::class)
class BindDevicesTest {

    @Before
    fun setUp() = StandIns.install("proj", RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun <T> await(data: LiveData<T>): T? {
        data.observeForever {}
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
        val devices = (result as Results.Success).data
        assertEquals(listOf("Inverter 1", "Inverter 2"), devices.map(DeviceEntity::name))
        assertEquals("11:22:33:44:55:02", devices[1].mac)
    }

    @Test
    fun nonZeroCodeIsFailureAndPosted() {
        VendorServer.data.getAsJsonObject("devices").addProperty("code", 401)
        VendorServer.data.getAsJsonObject("devices").addProperty("msg", "not signed in")
        val model = GlobalContext.get().get<DeviceManageViewModel>()
        val error = ((await(model.getBindDevices())) as Results.Failure).error as ErrorState
        assertEquals(401, error.code)
        assertEquals("not signed in", error.message)
        assertSame(error, model.mStateLiveData.value)
    }
}
