// Stands in for androidx.media3, which no registry here serves: the constants NewsReader uses.
package androidx.media3.common

/**
 * Supplies media3 playback constants, an audio-attributes builder and an error carrying its
 * numeric code.
 */
object C {
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_SPEECH = 1
    const val WAKE_MODE_NETWORK = 2
    const val TIME_UNSET = Long.MIN_VALUE + 1
}

data class AudioAttributes(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0
        fun setUsage(value: Int) = apply { usage = value }
        fun setContentType(value: Int) = apply { contentType = value }
        fun build() = AudioAttributes(usage, contentType)
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
    }
}
