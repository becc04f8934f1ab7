/*
 * Delivers each value at most once: setValue raises the pending flag, and the wrapping observer
 * clears it atomically before passing the value on.
 */
package im.arena.commons

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A MutableLiveData whose value an observer gets once: a value set or posted (from any thread)
 * reaches the observer when it is active, and is not handed again when it becomes active anew.
 */
class MutableSingleLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) {
            // compareAndSet lets only one call through for each value. With several observers,
            // only the first one called gets it, and an observer that becomes active again finds
            // the flag already cleared.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        }
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
