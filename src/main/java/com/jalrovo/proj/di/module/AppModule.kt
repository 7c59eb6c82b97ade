/*
 * Koin module holding one shared HTTP stack, the two API services, the data sources and
 * repositories, and two view models; each get() is resolved from these definitions when first
 * requested.
 */
package com.jalrovo.proj.di.module

import com.jalrovo.proj.constants.Constants
import com.jalrovo.proj.http.interceptor.BasicAuthInterceptor
import com.jalrovo.proj.http.service.ApiDeviceService
import com.jalrovo.proj.http.service.ApiService
import com.jalrovo.proj.repository.AppLocalDataSource
import com.jalrovo.proj.repository.AppRemoteDataSource
import com.jalrovo.proj.repository.AppRepository
import com.jalrovo.proj.repository.DeviceLocalDataSource
import com.jalrovo.proj.repository.DeviceRemoteDataSource
import com.jalrovo.proj.repository.DeviceRepository
import com.jalrovo.proj.viewmodel.DeviceManageViewModel
import com.jalrovo.proj.viewmodel.HomeViewModel
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's object graph. The server address is the system property "vendor.base.url" when set,
 * else Constants.BASE_URL.
 */
val appModule = module {
    // Every request made through Retrofit passes through BasicAuthInterceptor.
    single { OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor()).build() }
    // getProperty returns the default when the property is unset, and get() supplies the
    // OkHttpClient single above.
    single {
        Retrofit.Builder()
            .baseUrl(System.getProperty("vendor.base.url", Constants.BASE_URL))
            .client(get())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    // Both services come from the one Retrofit, so they share its base URL and client.
    single { get<Retrofit>().create(ApiService::class.java) }
    single { get<Retrofit>().create(ApiDeviceService::class.java) }

    single { AppRemoteDataSource(get()) }
    single { AppLocalDataSource() }
    single { AppRepository(get(), get()) }
    single { DeviceRemoteDataSource(get()) }
    single { DeviceLocalDataSource() }
    single { DeviceRepository(get(), get()) }

    // viewModel gives each owner its own instance, unlike the single definitions.
    viewModel { HomeViewModel(get()) }
    viewModel { DeviceManageViewModel(get()) }
}
