/*
 * Result for a resume/pause lifecycle effect, run when the owner pauses or the effect leaves
 * composition.
 */
package com.r0adkll.drop.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class DropUpdateSheetPauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope
): LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
    }
}
