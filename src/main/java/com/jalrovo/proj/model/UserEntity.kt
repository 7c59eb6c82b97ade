/*
 * Holds a user's numeric id and username as a plain data record.
 */
package com.jalrovo.proj.model

data class UserEntity(
    val id:Int,
    val username:String
)
