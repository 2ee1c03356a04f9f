/*
 * Base click listener that passes a click to doClick only after more than 800 ms since the last
 * accepted click and once the posted re-enable has run; the state sits in the companion, so all
 * instances share it.
 */
package com.mivelin.winnipegbuslive.utils

import android.view.View

abstract class DebouncingOnClickListener: View.OnClickListener {

    final override fun onClick(v: View) {
        if (enabled && debounced) {
            enabled = false
            lastClickTime = System.currentTimeMillis()
            v.post(ENABLE_AGAIN)
            doClick(v)
        }
    }

    abstract fun doClick(v: View)

    companion object {
        private var lastClickTime: Long = 0
        private var enabled = true
        private val ENABLE_AGAIN = { enabled = true }

        internal val debounced: Boolean
            get() = System.currentTimeMillis() - lastClickTime > 800
    }
}
