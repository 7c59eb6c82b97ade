/*
 * Stores login details, setting flags and a JSON-encoded device list in one private
 * SharedPreferences file that is opened on first use. The properties read their keys through
 * delegates from the core utils, and the setter and update methods write the same keys with apply.
 * The device list is kept as one JSON string under the key device. getDevices parses it, while
 * updateDevice and modifyDeviceName change the parsed list and write the whole list back. clear
 * wipes every key in the file.
 */
package com.jalrovo.proj.model

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.reflect.TypeToken
import com.jalrovo.core.utils.boolean
import com.jalrovo.core.utils.string
import com.jalrovo.proj.App
import com.jalrovo.proj.utils.JSONUtils

object SPreferences {

    private const val SHARE_PRE_NAME = "open_github"

    /**
     * App.get() must be ready before any member here is first read or written, since that first
     * access opens the file.
     */
    private val mPreferences: SharedPreferences by lazy {
        App.get().getSharedPreferences(SHARE_PRE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 用户名
     */
    val username: String?  by mPreferences.string("username")

    /**
     * 密码
     */
    val password: String? by mPreferences.string("password")

    /**
     * Token
     */
    val token: String? by mPreferences.string("token")

    /**
     * 设备信息
     */
    val device: String by mPreferences.string("device")


    /**
     * 摄氏度转华氏度。 默认false
     */
    val isTempF: Boolean by mPreferences.boolean("isTempF",false)

    /**
     * 首次是否已经链接到设备并通信,默认false
     */
    val isAlreadyConnect: Boolean by mPreferences.boolean("isAlreadyConnect",false)

    /**
     * 手机报警是否开启,默认true
     */
    val isPhoneAlarmEnable: Boolean by mPreferences.boolean("isPhoneAlarmEnable",true)

    /***
     * 清除所有保存
     */
    fun clear() {
        mPreferences.edit().clear().apply()
    }

    fun updateTemp(isTempF: Boolean) {
        mPreferences.edit().putBoolean("isTempF", isTempF).apply()
    }

    fun updateDevice(data: DeviceEntity, isRemove: Boolean = false) {
        val devices = getDevices()
        // Removes the first entry equal to data, then puts data at the front unless removing: with
        // [A,B,C] and data B this gives [B,A,C], or [A,C] when isRemove is true.
        val index = devices.indexOf(data)
        if (index != -1) {
            devices.removeAt(index)
        }
        // 移除的时候不需要再往集合中添加
        if (!isRemove) {
            devices.add(0, data)
        }
        mPreferences.edit().putString("device", JSONUtils.toJson(devices)).apply()
    }

    fun setPhoneAlarmEnable(isPhoneAlarmEnable:Boolean){
        mPreferences.edit().putBoolean("isPhoneAlarmEnable", isPhoneAlarmEnable).apply()
    }

    fun updateConnectStatus() {
        mPreferences.edit().putBoolean("isAlreadyConnect", true).apply()
    }

    /**
     * 根据mac修改设备名称(只修改第一个匹配的设备)
     * */
    fun modifyDeviceName(mac: String, newName: String) {
        val devices = if(device.isEmpty()) null else JSONUtils.fromJson<MutableList<DeviceEntity>>(device, object : TypeToken<MutableList<DeviceEntity>>() {})
        devices?.let {
            for (item in devices) {
                if (item.mac == mac) {
                    item.name = newName
                    // Writes only after a match, so an unknown mac or an empty device string
                    // leaves storage unchanged.
                    mPreferences.edit().putString("device", JSONUtils.toJson(devices)).apply()
                    break
                }
            }
        }
    }

    /**
     * 获取本地所添加的设备
     * */
    fun getDevices(): MutableList<DeviceEntity> {
        // Returns a new empty list when nothing is stored or parsing yields null; edits to the
        // returned list persist only when written back, as updateDevice does.
        return (if(device.isEmpty()) null else JSONUtils.fromJson<MutableList<DeviceEntity>>(device, object : TypeToken<MutableList<DeviceEntity>>() {})) ?: ArrayList()
    }
}
