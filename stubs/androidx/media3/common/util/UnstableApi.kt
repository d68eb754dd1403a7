// Stands in for androidx.media3, which no registry here serves.
package androidx.media3.common.util

@RequiresOptIn
annotation class UnstableApi
