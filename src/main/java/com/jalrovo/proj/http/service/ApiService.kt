/*
 * Retrofit service that fetches version-update info using query parameters fixed in the path.
 */
package com.jalrovo.proj.http.service

import com.jalrovo.proj.model.VersionEntity
import retrofit2.http.GET

interface ApiService {

    /**
     * 检查版本更新
     */
    @GET("AppApi?appguid=YOUR_APP_GUID&typeNumer=Android")
    suspend fun checkVersion(): VersionEntity

}
