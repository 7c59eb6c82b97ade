/*
 * Lazily created, process-wide singleton, reached only through get(); it holds no state or
 * methods.
 */
package com.jalrovo.proj.manager

class AppUpdateManager private constructor() {

    companion object {
        private val instance: AppUpdateManager by lazy { AppUpdateManager() }

        @JvmStatic
        fun get(): AppUpdateManager {
            return instance
        }
    }

}
