/*
 * Process-wide Boolean LiveData, created on first access with initial value false.
 */
package app.util

import androidx.lifecycle.MutableLiveData

object SharedLiveData {

    val liveData: MutableLiveData<Boolean>
        get() = liveDataLazy.value

    private val liveDataLazy = lazy { MutableLiveData(false) }
}
