/*
 * Runs the real app under Robolectric for a set time against a given server. It taps named buttons
 * one per second and prints the title, subtitle, status and elapsed time whenever that line
 * changes, then saves a picture of the screen.
 */
package com.evsatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way Android does, with Robolectric as the host; surefire's default run skips it.
 *   mvn -q test -Dtest=RunApp -Dserver=URL [-Dtaps=play,next] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Fails at once when no server is given.
        Store(app).server = System.getProperty("server") ?: error("Give the news server: -Dserver=URL")
        Robolectric.buildService(PlaybackService::class.java).create()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val taps = System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
        val seconds = System.getProperty("seconds", "15").toLong()
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        var last = start
        var shown = ""
        var tapped = 0
        while (System.currentTimeMillis() - start < seconds * 1000) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            // The looper clock advances by the real time that has passed, so app timers keep
            // wall-clock pace.
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
            // one tap a second
            if (taps.isNotEmpty() && now - start >= 1000L * (tapped + 1)) {
                // The k-th tap happens once k seconds have passed: -Dtaps=play,next taps play at 1
                // s and next at 2 s.
                val name = taps.removeAt(0)
                tapped++
                println("tap $name")
                // Tap names are view id names looked up through resources, so an unknown name
                // fails on the !!.
                screen.findViewById<View>(screen.resources.getIdentifier(name, "id", screen.packageName))!!.performClick()
            }
            val line = listOf(R.id.title, R.id.subtitle, R.id.status, R.id.elapsed)
                .joinToString(" | ") { screen.findViewById<TextView>(it)!!.text }
            if (line != shown) println(line.also { shown = it })
        }
        val root = screen.window.decorView
        // Drawing into a bitmap relies on the NATIVE graphics mode set on the class.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
