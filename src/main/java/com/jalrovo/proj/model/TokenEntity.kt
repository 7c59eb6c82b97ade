/*
 * Builds an authorization value by joining tokenHead, a space and token.
 */
package com.jalrovo.proj.model

data class TokenEntity(
    val token: String,
    val tokenHead: String
){
    fun getAuthToken() = "$tokenHead $token"
}
