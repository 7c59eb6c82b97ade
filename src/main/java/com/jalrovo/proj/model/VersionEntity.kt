/*
 * Holds an app version record parsed by Gson, with DownUrl and DownDesc mapped to lower-case
 * properties, and compares its version with a fixed current one.
 */
package com.jalrovo.proj.model

import com.google.gson.annotations.SerializedName

/**
 * @param TypeNumer 产品型号
 * */
data class VersionEntity(val AppTypeId: String,val TypeNumer: String, val Version: String, @SerializedName("DownUrl") val downUrl: String, @SerializedName("DownDesc") val downDesc: String, val CreateTime: String) {
    /**
     * Compares the dot-separated numbers from the left against "1.1.0": "1.2.0" gives true,
     * "1.0.9" gives false, and an equal version or a different segment count such as "1.1" gives
     * false.
     */
    fun hasNewVersion():Boolean{
        val versionArray = Version.split(".").toTypedArray()
        val curVersionArray = "1.1.0".split(".").toTypedArray()
        if(versionArray.size == curVersionArray.size){
            for(i in curVersionArray.indices){
                if(versionArray[i].toInt() > curVersionArray[i].toInt()){
                    return true
                }
                if(versionArray[i].toInt() < curVersionArray[i].toInt()){
                    return false
                }
            }
        }
        return false
    }
}
