package io.utk.common

import android.support.v4.app.Fragment

/**
 * Kotlin form of UTKTracker.track for fragments.
 */
fun Fragment.track(category: String, action: String, label: String) =
        UTKTracker.track(this, category, action, label)
