/*
 * On any broadcast, it only passes itself and a boot message to NullChecks.requireValid.
 */
package com.torneza.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.push.NullChecks

class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NullChecks.requireValid(this, "BOOT_COMPLETED Intent received")
    }
}
