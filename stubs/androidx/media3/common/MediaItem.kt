// Stands in for androidx.media3, which no registry here serves: a playlist entry and its metadata.
package androidx.media3.common

import android.net.Uri

class MediaItem(val mediaId: String, val mediaMetadata: MediaMetadata, val localConfiguration: LocalConfiguration?) {
    /**
     * Keeps only the URI, unlike the library's LocalConfiguration, which also carries a MIME type
     * and other fields.
     */
    class LocalConfiguration(val uri: Uri)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var metadata = MediaMetadata()
        fun setMediaId(value: String) = apply { mediaId = value }
        fun setUri(value: String?) = apply { uri = value?.let(Uri::parse) }
        fun setMediaMetadata(value: MediaMetadata) = apply { metadata = value }
        fun build() = MediaItem(mediaId, metadata, uri?.let(::LocalConfiguration))
    }
}

data class MediaMetadata(
    val title: CharSequence? = null, val artist: CharSequence? = null, val subtitle: CharSequence? = null,
    val mediaType: Int? = null, val isPlayable: Boolean? = null, val isBrowsable: Boolean? = null,
) {
    class Builder {
        private var m = MediaMetadata()
        fun setTitle(value: CharSequence?) = apply { m = m.copy(title = value) }
        fun setArtist(value: CharSequence?) = apply { m = m.copy(artist = value) }
        fun setSubtitle(value: CharSequence?) = apply { m = m.copy(subtitle = value) }
        fun setMediaType(value: Int?) = apply { m = m.copy(mediaType = value) }
        fun setIsPlayable(value: Boolean?) = apply { m = m.copy(isPlayable = value) }
        fun setIsBrowsable(value: Boolean?) = apply { m = m.copy(isBrowsable = value) }
        fun build() = m
    }

    companion object {
        const val MEDIA_TYPE_NEWS = 5
        const val MEDIA_TYPE_FOLDER_MIXED = 20
        const val MEDIA_TYPE_PLAYLIST = 22
    }
}
