/*
 * Runs a Runnable in a GlobalScope coroutine, after an optional delay; the caller gets no handle
 * to await or cancel it.
 */
package com.renvovan.rainbowchat.kt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CoroutineManager {
    fun launchTask(timeMillis: Long?, task: Runnable) {
        GlobalScope.launch {
            if (timeMillis != null)
                delay(timeMillis)
            task.run()
        }
    }
}
