/*
 * Stores the application context in ServiceRoot when the application is created.
 */
package base

import android.app.Application
import services.ServiceRoot

open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceRoot.init(this)
    }
}
