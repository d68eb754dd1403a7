/*
 * Checks the settings dialog, the sponsor card and the update flow. SettingsTest runs against a
 * server that requires a token, edits the dialog's fields by their index in the form, and saves
 * through the positive button. ScreenTest offers APK files from target as the server's app.apk and
 * sends the installer's result broadcast to UpdateReceiver by hand.
 */
package com.evsatix.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest(token = "secret") {

    @Test fun settingsSavedFromTheDialogReachStoreAndASourceTurnedOffLeavesTheQueue() {
        server.story(1, "city", 100).story(2, "city", 200).story(3, "science", 300)
        start()
        tap(R.id.play)
        // Without a token the server answers 401, and the status shows it.
        until { text(R.id.status) == "Cannot reach server: Server said 401" }
        settings { form ->
            (form.getChildAt(1) as EditText).setText(" Ann ")
            (form.getChildAt(2) as EditText).setText("secret")
        }
        // Index 1 is the name field and index 2 the token; the spaces around the name are expected
        // to be gone.
        assertEquals("Ann", store.name)
        tap(R.id.play)
        until { playing("Story 3") }
        // No sponsors exist, so the queue is the three stories, newest first.
        assertEquals(listOf("story:3", "story:2", "story:1"), queue())
        // Index 4 is the first source checkbox, city. Unticking it excludes city and removes its
        // stories from the running queue at once.
        settings { form -> (form.getChildAt(4) as CheckBox).isChecked = false }
        assertEquals(setOf("city"), store.excludedSources)
        assertEquals(listOf("story:3"), queue())
    }

    private fun settings(edit: (LinearLayout) -> Unit) {
        tap(R.id.settings)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        edit(shadowOf(dialog).view as LinearLayout)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}

class ScreenTest : AppTest() {

    @Test fun theSponsorCardShowsTheLabelAndOpensTheLink() {
        // Sponsor 7 belongs to the city feed, so it sits between the two city stories.
        server.story(1, "city", 100).story(2, "city", 200).sponsor("7", "city", "https://bakery.example/")
        start()
        tap(R.id.play)
        until { playing("Story 2") }
        tap(R.id.next)
        // A sponsor item's title is this fixed phrase, while the card shows the sponsor's label.
        until { playing("A word from our sponsor") }
        assertEquals(View.VISIBLE, view(R.id.sponsor).visibility)
        assertEquals("Sponsor 7", text(R.id.sponsorName))
        tap(R.id.sponsor)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://bakery.example/", opened.dataString)
    }

    /**
     * Going by the assertions, update.apk reads as version 1.9 against the installed 1.8, and
     * newsreader.ap_ as not newer.
     */
    private fun offer(apk: String) = File("target/$apk").copyTo(File(server.dir, "app.apk"), overwrite = true)

    private fun banner() = (view(R.id.update).parent as View).visibility

    @Test fun aNewerVersionIsOfferedDownloadedAndInstalled() {
        offer("update.apk")
        start()
        until { banner() == View.VISIBLE }
        assertEquals("Version 1.9 is available (you have 1.8)", text(R.id.updateText))
        // Without this, the update tap opens the allow screen instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap(R.id.update)
        until { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // The last progress text stays while the installer session starts, and that session's
        // package must be the app's own.
        assertEquals("Downloading 100%", text(R.id.updateText))
        assertEquals("com.evsatix.app", app.packageManager.packageInstaller.allSessions.single().appPackageName)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result must start the confirmation intent it carries, and a
        // failure result must show a toast with its message.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        installerSays(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No room") }
        assertEquals("Update failed: No room", ShadowToast.getTextOfLatestToast())
    }

    private fun installerSays(status: Int, extras: Intent.() -> Unit) {
        // Sends the installer's status broadcast straight to UpdateReceiver, then runs the looper
        // so its reaction happens.
        app.sendBroadcast(Intent(app, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idle()
    }

    @Test fun noNewerVersionKeepsTheBannerHidden() {
        offer("newsreader.ap_")
        start()
        // Waits in real time for the io thread's check, then lets the looper run the posted
        // result.
        Thread.sleep(500)
        idle()
        assertEquals(View.GONE, banner())
    }

    @Test fun installsNotAllowedOpenTheAllowScreenAndADownloadNotNewerFails() {
        offer("update.apk")
        start()
        until { banner() == View.VISIBLE }
        tap(R.id.update)
        val allow = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:com.evsatix.app", allow.dataString)
        // Swaps in an APK that is not newer after the banner has already offered 1.9, so the
        // download is rejected and no installer session starts.
        offer("newsreader.ap_")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap(R.id.update)
        until { text(R.id.updateText) == "The download is not newer" }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
