/*
 * Holds one lazily created Drop per process, which the companion reaches through the application
 * context from any Context.
 */
package com.r0adkll.drop.sample

import android.app.Application
import android.content.Context
import com.r0adkll.drop.Drop

class SampleApplication : Application() {

    val drop: Drop by lazy { Drop(this) }

    companion object {
        fun drop(context: Context): Drop =
            (context.applicationContext as SampleApplication).drop
    }
}
