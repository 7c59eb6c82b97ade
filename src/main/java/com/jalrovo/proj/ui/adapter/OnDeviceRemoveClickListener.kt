/*
 * Callback through which the device list reports which entry's delete icon was tapped.
 */
package com.jalrovo.proj.ui.adapter

import com.jalrovo.proj.model.DeviceEntity

interface OnDeviceRemoveClickListener {

    fun onDeviceRemove(item: DeviceEntity)
}
