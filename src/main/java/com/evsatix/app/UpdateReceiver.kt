/*
 * Handles the result broadcast of a package install session: when the user must confirm, it
 * launches the system prompt carried in the intent; success and user abort stay silent, and any
 * other status shows a toast with the installer's message or the raw status code.
 */
package com.evsatix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** Receives the PackageInstaller session result. When the user must confirm,
 *  the standard install prompt is opened. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra yields -999, which falls through to the failure branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver context has no activity task, so launching the prompt needs a new
                // task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirm)
                } catch (e: Exception) {
                    Toast.makeText(context, "Could not open the installer", Toast.LENGTH_LONG).show()
                }
            }
            PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // Success or aborted: nothing to show.
            }
            else -> {
                val why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "error $status"
                Toast.makeText(context, "Update failed: $why", Toast.LENGTH_LONG).show()
            }
        }
    }
}
