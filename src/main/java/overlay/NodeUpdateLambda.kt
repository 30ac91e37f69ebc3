package overlay

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.overlay.view.FloatingContainer

/**
 * Updates the container's node set from the message under the container's lock
 */
class NodeUpdateLambda(
    private val container: FloatingContainer,
    private val message: Message
) {
    fun update() {
        // Holding the container's node lock keeps this update from interleaving with any other
        // code that synchronizes on the same lock.
        synchronized(FloatingContainer.getNodeLock(container)) {
            // Unchecked cast: message.obj must hold a LinkedHashSet, or this throws
            // ClassCastException.
            val nodeSet = message.obj as LinkedHashSet<AccessibilityNodeInfo>
            FloatingContainer.updateNodes(container, nodeSet)
        }
    }
}
