/*
 * Collects string pairs into one Bundle; build returns that same instance, not a copy.
 */
package analytics

import android.os.Bundle

class BundleBuilder {
    private val bundle = Bundle()

    fun put(key: String, value: String) {
        bundle.putString(key, value)
    }

    fun build(): Bundle = bundle
}
