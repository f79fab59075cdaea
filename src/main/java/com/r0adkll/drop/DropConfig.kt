package com.r0adkll.drop

/**
 * Drop configuration, read from the app's `<meta-data>` entries (which the Gradle plugin writes
 * from the consuming build's `drop {}` block), or constructed directly.
 *
 * [stamp] is present only when the manifest carries both a stamp channel and run id.
 */
data class DropConfig(
    /** Backend base URL (e.g. `https://drop.example`). */
    val serverUrl: String,
    /** Channel this build follows. Defaults to `main`. */
    val channel: String = "main",
    /** The run this build was built from, when known. */
    val stamp: Stamp? = null,
)
