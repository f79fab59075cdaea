/*
 * Suspending wrapper that runs a Drop check for module callers.
 */
package com.r0adkll.drop.ui

import com.r0adkll.drop.Drop

internal suspend fun checkDrop(drop: Drop) {
    drop.check()
}
