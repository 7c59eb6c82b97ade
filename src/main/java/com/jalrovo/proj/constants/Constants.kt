/*
 * Compile-time string constants shared by the app: the API base address, an app ID and the
 * privacy-policy page.
 */
package com.jalrovo.proj.constants

class Constants {
    companion object {
        const val BASE_URL = "https://app.vendor-api.example/api/"
        const val BUGLY = "YOUR_BUGLY_APP_ID"
        const val PRIVACY_POLICY = "http://www.vendor-site.example/#privacy.cfm"
    }
}
