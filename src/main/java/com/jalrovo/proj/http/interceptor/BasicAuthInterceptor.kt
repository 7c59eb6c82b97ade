/*
 * Adds a Bearer Authorization header to each outgoing request, using the token stored in
 * SPreferences. The token is read fresh for every request, so a login or logout takes effect on
 * the next call. When no token is stored, the request passes through unchanged.
 */
package com.jalrovo.proj.http.interceptor

import com.jalrovo.core.utils.CDLog
import com.jalrovo.proj.model.SPreferences
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BasicAuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()
        val authorization: String = getAuthorization()
        // An empty string means there is no token, so the header is left out rather than sent
        // blank.
        if (authorization.isNotEmpty()) {
            request = request.newBuilder()
                .addHeader("Authorization", authorization)
                .build()
        }
        return chain.proceed(request)
    }

    private fun getAuthorization(): String {
        val accessToken = SPreferences.token
        CDLog.d("username: ${SPreferences.username}")
        return if (accessToken.isNullOrEmpty()) "" else "Bearer $accessToken"
    }


}
