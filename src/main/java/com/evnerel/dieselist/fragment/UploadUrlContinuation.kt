/*
 * Turns a finished storage upload into the task that fetches its download URL, and rethrows the
 * upload's error so that the chain fails.
 */
package com.evnerel.dieselist.fragment

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.UploadTask

internal object UploadUrlContinuation : Continuation<UploadTask.TaskSnapshot, Task<Uri>?> {
    @Throws(Exception::class)
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri>? {
        if (!task.isSuccessful) {
            // If no exception was recorded, a bare Throwable is thrown instead.
            throw task.exception ?: Throwable()
        }

        // Continue with the task to get the download URL
        return task.result?.metadata?.reference?.downloadUrl
    }
}
