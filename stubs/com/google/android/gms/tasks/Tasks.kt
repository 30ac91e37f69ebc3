// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): the served artifact comes
// with ML Kit, whose native code can't run on a JVM. Work runs on a background thread; await hands
// the result on, as the real Tasks.await does.
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Unlike Play services' Task, this one only wraps a Future, with no listeners such as
 * addOnSuccessListener.
 */
class Task<TResult> internal constructor(private val future: Future<TResult>) {
    /** The result; ExecutionException (with the cause) when the work failed. */
    internal fun get(): TResult = future.get()

    internal companion object {
        private val executor = Executors.newCachedThreadPool { r ->
            Thread(r, "gms-tasks-stand-in").apply { isDaemon = true }
        }

        /** Starts [work] in the background. */
        fun <T> call(work: () -> T): Task<T> = Task(executor.submit(Callable(work)))
    }
}

object Tasks {
    /** Blocks until [task] completes; like the real one, refuses the main thread. */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <TResult> await(task: Task<TResult>): TResult {
        check(Looper.getMainLooper()?.isCurrentThread != true) { "Must not be called on the main application thread" }
        return task.get()
    }
}
