/*
 * Gets the analytics instance from ServiceRoot's context, so ServiceRoot.init must run first.
 */
package analytics

import com.google.firebase.analytics.FirebaseAnalytics
import services.ServiceRoot

object AnalyticsFactory {
    fun create(root: ServiceRoot): FirebaseAnalytics = FirebaseAnalytics.getInstance(root.context)
}
