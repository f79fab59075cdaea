/*
 * Models the update lifecycle as the states the UI renders. Downloading also derives a 0 to 1
 * fraction for a progress indicator.
 */
package com.r0adkll.drop

/** What the UI renders for the lifecycle card. */
sealed interface DropState {
    /** No update known. */
    data object Idle : DropState

    /** A newer build is available. */
    data class UpdateAvailable(
        val update: Update,
        val result: UpdateCheckResult,
    ) : DropState

    /** Download in flight. */
    data class Downloading(
        val update: Update,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : DropState {
        /**
         * Returns 0 when the total is zero or negative, which avoids dividing by zero. Overshoot
         * is clamped, so 150 bytes downloaded of 100 gives 1.0, and a negative count gives 0.
         */
        val progress: Float
            get() = if (totalBytes > 0L) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    }

    /** Downloaded; ready to install. */
    data class ReadyToInstall(val update: Update) : DropState

    /** Install in progress. */
    data class Installing(val update: Update) : DropState

    /** Last operation failed. */
    data class Failed(
        val message: String,
        val update: Update? = null,
    ) : DropState

    /** An update exists, but this build can't install it. */
    data class NotInstallable(val result: UpdateCheckResult) : DropState
}
