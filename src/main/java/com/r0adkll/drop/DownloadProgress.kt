/*
 * Running reports bytes downloaded against an optional total, Failed carries an integer reason,
 * and Done ends the stream.
 */
package com.r0adkll.drop

/** Byte-level progress streamed from a download. */
sealed interface DownloadProgress {
    /** [total] may be `null` when the size is unknown. */
    data class Running(val downloaded: Long, val total: Long?) : DownloadProgress

    data class Failed(val reason: Int) : DownloadProgress

    data object Done : DownloadProgress
}
