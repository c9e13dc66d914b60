/*
 * Resource pairs data with a loading status, and observeOnceWhenFinished observes a LiveData of it
 * until a SUCCESS or ERROR arrives.
 */
package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.*

enum class Status { SUCCESS, ERROR, LOADING }

data class Resource<out T>(val status: Status, val data: T?, val message: String? = null)

/** Delivers every emission to [onChanged] and stops observing after the first one that is not LOADING. */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, onChanged: (Resource<T>) -> Unit) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(value: Resource<T>) {
            // The observer is removed before the callback runs, so the final emission is still
            // delivered exactly once.
            if (value.status != Status.LOADING) removeObserver(this)
            onChanged(value)
        }
    })
}
