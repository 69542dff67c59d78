/*
 * Runs the token's background task on the IO dispatcher and, once it succeeds, reports completion
 * in the caller's context.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.runAndStore(model: CameraViewModel, token: String) {
    val work = async(Dispatchers.IO) { model.runBackgroundTask(token) }
    work.await()
    model.onBackgroundTaskDone(token)
}
