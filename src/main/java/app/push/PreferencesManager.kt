/*
 * Wraps one SharedPreferences file behind a process-wide instance created by init. The preferences
 * and the single editor live in the companion, and the constructor overwrites them, so every
 * instance reads and writes whichever file was opened last. Writes go through that shared editor
 * and call apply, which updates memory at once and saves to disk in the background.
 */
package app.push

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

@SuppressLint("CommitPrefEdits")
class PreferencesManager(context: Context, name: String, mode: Int) {

    private class PreferencesFactory(
        private val context: Context,
        private val name: String,
        private val mode: Int
    ) {

        fun create(): PreferencesManager {
            return PreferencesManager(context, name, mode)
        }
    }

    companion object {
        private var instance: PreferencesManager? = null
        private lateinit var preferences: SharedPreferences
        private lateinit var editor: SharedPreferences.Editor
        fun getInstance() = instance
        private fun setInstance(pm: PreferencesManager) {
            instance = pm
        }

        /**
         * Only the first call's arguments take effect; later calls with another name return the
         * existing instance unchanged. getInstance returns null until this has run once.
         */
        fun init(context: Context, name: String, mode: Int): PreferencesManager {
            if (getInstance() == null) {
                val factory = PreferencesFactory(
                    context,
                    name,
                    mode
                )
                setInstance(factory.create())
            }
            return getInstance() as PreferencesManager
        }
    }

    init {
        preferences = context.getSharedPreferences(name, mode)
        editor = preferences.edit()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return preferences.getBoolean(key, defValue)
    }

    fun getString(key: String, defValue: String): String? {
        return preferences.getString(key, defValue)
    }

    fun remove(key:String){
        editor.remove(key).apply()
    }

    fun putString(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

}
