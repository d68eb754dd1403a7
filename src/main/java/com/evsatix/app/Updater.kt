package com.evsatix.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Finds, downloads and installs updates hosted on the server. Installs go
 * through a [PackageInstaller] session, which shows its own confirmation
 * prompt when the session is committed.
 */
object Updater {

    /** The version code this build came from. */
    fun installedCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
        }

    /** "1.8" style name. */
    fun installedName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: APP_VERSION

    /**
     * Ask the server what is uploaded. Null when nothing ever has been. Throws
     * when the server cannot be reached or does not answer with 200.
     */
    fun latest(store: Store): Release? {
        val c = URL(store.server + "/api/app").openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 20_000
        try {
            if (c.responseCode != 200) throw RuntimeException("Server said ${c.responseCode}")
            val body = c.inputStream.bufferedReader().readText()
            val o = JSONObject(body)
            if (!o.optBoolean("available") || o.isNull("version_code")) return null
            return Release(
                code = o.getLong("version_code"),
                name = o.optString("version_name", "?"),
                size = o.optLong("size", 0),
            )
        } finally {
            c.disconnect()
        }
    }

    private fun apkFile(ctx: Context) = File(ctx.cacheDir, "update.apk")

    /**
     * The version code inside a downloaded file, or null when it is missing,
     * not an APK, or an APK of another package.
     */
    private fun fileCode(ctx: Context, f: File): Long? {
        if (!f.exists()) return null
        val info = ctx.packageManager.getPackageArchiveInfo(f.path, 0) ?: return null
        if (info.packageName != ctx.packageName) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Download [release] and return the file, or null if [keepGoing] turned
     * false mid-flight. The partial file is always removed.
     */
    fun download(
        ctx: Context, store: Store, release: Release,
        keepGoing: () -> Boolean, progress: (Int) -> Unit,
    ): File? {
        val f = apkFile(ctx)
        // Already have exactly this one: skip the download. Checked from the
        // file itself, not a size we were sent, so a truncated file never passes.
        if (fileCode(ctx, f) == release.code) return f

        val tmp = File(ctx.cacheDir, "update.apk.part")
        val c = URL(store.server + "/app.apk").openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) throw RuntimeException("Server said ${c.responseCode}")
            // The size we were sent is only a fallback for the percentage.
            val total = if (c.contentLengthLong > 0) c.contentLengthLong else release.size
            var done = 0L
            var last = -2
            c.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        // Checked before every block so a cancel stops the download promptly.
                        if (!keepGoing()) return null
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) minOf((done * 100 / total).toInt(), 100) else -1
                        if (pct != last) { last = pct; progress(pct) }
                    }
                }
            }
            f.delete()
            if (!tmp.renameTo(f)) throw RuntimeException("Could not save the download")
        } finally {
            c.disconnect()
            tmp.delete()
        }

        val code = fileCode(ctx, f)
            ?: throw RuntimeException("The download is not a NewsReader app")
        if (code <= installedCode(ctx)) throw RuntimeException("The download is not newer")
        return f
    }

    /** Whether this phone will install from us at all (it needs a one-time allow). */
    fun mayInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * Hand [file] to the PackageInstaller. Android shows its confirmation screen
     * when the session is committed.
     */
    fun install(ctx: Context, file: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        params.setSize(file.length())

        val sessionId = installer.createSession(params)
        // A session left open keeps its staged data on the device: abandon it when staging fails.
        try {
            installer.openSession(sessionId).use { session ->
                FileInputStream(file).use { input ->
                    session.openWrite("NewsReader.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(
                    ctx, sessionId,
                    Intent(ctx, UpdateReceiver::class.java), flags)
                session.commit(pi.intentSender)
            }
        } catch (e: IOException) {
            installer.abandonSession(sessionId)
            throw e
        }
    }
}
