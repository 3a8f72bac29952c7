/*
 * Stand-in for Anko (org.jetbrains.anko), which no registry here serves. Only the members that
 * BackCN calls, written from those calls: doAsync runs a task on a background thread with an
 * AnkoAsyncContext of its receiver, uiThread runs a block on the main thread while the receiver
 * is still there, and toast shows a short toast.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "anko-async").apply { isDaemon = true }
}

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("Anko", "doAsync task failed", e)
        }
    }
}

/**
 * False, and f does not run, when the receiver is gone: collected, a finishing activity, or a
 * fragment no longer added.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    // Anko's uiThread has neither check and runs f at once on the main thread, whereas this stub
    // always posts.
    if (receiver is Activity && receiver.isFinishing) return false
    if (receiver is Fragment && !receiver.isAdded) return false
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
