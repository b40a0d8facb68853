/*
 * Reports a failed avatar upload chain with a short toast on the picking listener's activity and
 * an error log under the ChatDetail tag.
 */
package com.evnerel.dieselist.fragment

import android.util.Log
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.evnerel.dieselist.R

internal class PickImageFailureListener(private val listener: PickImageListener) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Toast.makeText(listener.activity, R.string.AddDiese_addDiesePhotofailure, Toast.LENGTH_SHORT).show()
        Log.e("ChatDetail", "An error occurred while try to upload the avatar photo", exception)
    }
}
