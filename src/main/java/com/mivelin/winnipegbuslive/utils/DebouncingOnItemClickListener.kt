/*
 * Item-click version of DebouncingOnClickListener with its own companion state, so item clicks are
 * gated apart from view clicks.
 */
package com.mivelin.winnipegbuslive.utils

import android.view.View
import android.widget.AdapterView

abstract class DebouncingOnItemClickListener : AdapterView.OnItemClickListener {

    final override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // A tap accepted at 1000 ms blocks every item tap until after 1800 ms, and none passes
        // before the posted re-enable runs.
        if (enabled && debounced) {
            enabled = false
            lastClickTime = System.currentTimeMillis()
            view.post(ENABLE_AGAIN)
            doClick(adapterView, view, position, id)
        }
    }

    abstract fun doClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long)

    companion object {
        private var lastClickTime: Long = 0
        private var enabled = true
        private val ENABLE_AGAIN = { enabled = true }

        internal val debounced: Boolean
            get() = System.currentTimeMillis() - lastClickTime > 800
    }
}
