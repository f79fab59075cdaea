/*
 * Value pairing a channel name with a run id, compared by both.
 */
package com.r0adkll.drop

data class Stamp(val channel: String, val runId: Long)
