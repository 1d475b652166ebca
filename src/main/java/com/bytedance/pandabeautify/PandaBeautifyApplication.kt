/*
 * Creates the app-wide SharedPreferences and keeps a reference to the AudioManager singleton at
 * startup. It also exposes a user id that is generated in memory the first time it is read.
 */
package com.bytedance.pandabeautify

import android.app.Application
import android.content.SharedPreferences
import com.bytedance.pandabeautify.utils.AudioManager
import java.util.UUID

class PandaBeautifyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // 初始化主应用的SharedPreferences
        prefs = getSharedPreferences(
            PREF_NAME, MODE_PRIVATE
        )

        audioManager = AudioManager.getInstance()

    }

    companion object {
        private const val PREF_NAME = "panda_beautify_prefs"
        private const val KEY_USER_ID = "user_id"

        /**
         * lateinit, so reading prefs before onCreate has run throws.
         */
        private lateinit var prefs: SharedPreferences
        lateinit var audioManager: AudioManager
            private set
        var userId: String = ""
            get() {
                // An empty value means no id has been made yet; the first read stores a random
                // UUID, and later reads return it for the rest of the process.
                if (field.isEmpty()) {
                    field = UUID.randomUUID().toString()
                }
                return field
            }
            private set
    }


}
