package services

import android.app.Application
import android.content.Context

/**
 * Holds the application context that the app's services are built from.
 */
object ServiceRoot {
    lateinit var context: Context
        private set

    fun init(application: Application) {
        context = application.applicationContext
    }
}
