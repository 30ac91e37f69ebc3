/*
 * Writes three AccessService fields for each event: the arrival flag, the current window id and
 * the cached root.
 */
package com.cylerex.inner.overlay.service

import android.view.accessibility.AccessibilityEvent

/**
 * Marks that events arrive and, when another window comes to the front, drops the cached root so
 * the next collection reads the active window instead of a stale tree.
 */
internal fun handleAccessibilityEvent(event: AccessibilityEvent?, service: AccessService) {
    // A null event returns before the flag is set, so it does not count as an arrival.
    event ?: return
    service.isAccessibilityEvent = true
    // A window-state change clears the root even when the window id is unchanged.
    if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.windowId != service.currentWindowId) {
        service.currentWindowId = event.windowId
        service.rootNodeInfo = null
    }
}
