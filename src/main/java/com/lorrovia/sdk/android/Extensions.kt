package com.lorrovia.sdk.android

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Launches a periodic coroutine that repeats the [action] after every [repeatMillis] milliseconds.
 * This method uses a single async call for repeating a task and waiting after repeatMillis.
 * A non-positive [repeatMillis] runs the [action] only once.
 */
internal inline fun CoroutineScope.launchPeriodicAsync(
    repeatMillis: Long,
    crossinline action: () -> Unit
) = async {
    // A zero or negative period would otherwise spin without suspending, so the action runs once
    // and the Deferred completes.
    if (repeatMillis <= 0) {
        action()
    } else {
        while (isActive) {
            action()
            // The delay counts from the end of each action, so the gap between starts is the
            // action time plus repeatMillis.
            delay(repeatMillis)
        }
    }
}

/**
 * Launches a coroutine that run the [onWakeup] after waiting by [delayMillis] milliseconds.
 * This method uses a launch call of coroutines that wakes up after specified delay time.
 */
internal inline fun CoroutineScope.scheduleTaskWithDelay(
    delayMillis: Long,
    crossinline onWakeup: () -> Unit
) = launch {
    // Cancellation during the delay throws, so the second isActive check guards cancellation that
    // lands right after it.
    if (delayMillis > 0 && this.isActive) {
        delay(delayMillis)
    }
    if (this.isActive) {
        onWakeup()
    }
}
