/*
 * Binds each DeviceEntity to an item_device_manage row that shows its name. A tap on the row's
 * delete icon goes to one optional removal listener set from outside.
 */
package com.jalrovo.proj.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalrovo.proj.R
import com.jalrovo.proj.model.DeviceEntity
import com.jalrovo.proj.utils.ViewHelper

class DeviceManageAdapter: BaseQuickAdapter<DeviceEntity, ViewHelper>(R.layout.item_device_manage) {

    /**
     * Only one listener is held, and setting another replaces it; while it is null, delete taps do
     * nothing.
     */
    private var listener: OnDeviceRemoveClickListener? = null

    fun setOnDeviceRemoveClickListener(listener: OnDeviceRemoveClickListener) {
        this.listener = listener
    }

    override fun convert(holder: ViewHelper, item: DeviceEntity) {
        holder.setText(R.id.tvDeviceName, item.name)
        holder.getView<ImageView>(R.id.ivDeleteDevice).setOnClickListener {
            listener?.onDeviceRemove(item)
        }
    }
}
