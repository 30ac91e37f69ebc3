/*
 * One process-wide, insertion-ordered set of package names that ignores duplicates. The
 * synchronized wrapper covers single calls, but iterating over it needs a lock on the set.
 */
package overlay

import java.util.Collections

object TranslatedPackages {
    /**
     * The packages whose screens this session has translated; a change to another package ends
     * the media projection. LanguageSettings.dispatchNodes fills it.
     */
    val packageNames: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
}
