/*
 * Singleton wrapping a SharedPreferences; its companion extends SingletonHolderSingleArg with the
 * private constructor as the factory.
 */
package com.jalrovo.proj.manager

import android.content.SharedPreferences
import com.jalrovo.core.utils.SingletonHolderSingleArg

class UserManager private constructor(val prefs: SharedPreferences) {

    companion object : SingletonHolderSingleArg<UserManager, SharedPreferences>(
        ::UserManager
    )

}
