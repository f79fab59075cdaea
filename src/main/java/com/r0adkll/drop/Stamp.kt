/*
 * Internal value pairing a channel name with a run id, compared by both.
 */
package com.r0adkll.drop

internal data class Stamp(val channel: String, val runId: Long)
