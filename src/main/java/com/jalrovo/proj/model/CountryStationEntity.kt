/*
 * Serializable station entry with a mutable check flag; its three predicates return true for every
 * instance.
 */
package com.jalrovo.proj.model

import java.io.Serializable

data class CountryStationEntity(
    val station: String,
) : Serializable {

    fun isWind(): Boolean {
        return true
    }

    /**
     * Declared in the body, so the data class's equals, hashCode and copy ignore it.
     */
    var isCheck = false

    fun isLight(): Boolean {
        return true
    }

    fun hasChildren(): Boolean {
        return true
    }
}
