package overlay

import java.util.Collections

object FloatingBindingLazy {
    /**
     * The packages whose screens this session has translated; a change to another package ends
     * the media projection. LanguageSettings.dispatchNodes fills it.
     */
    val nodeSet: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
}
