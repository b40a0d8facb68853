/*
 * Signs the user back into Firebase with the custom token from a DieserResponse while a
 * non-cancelable loading dialog is shown. When sign-in completes, the dialog is closed, and a
 * toast is shown only if sign-in failed.
 */
package com.evnerel.dieselist.fragment

import android.app.ProgressDialog
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.evnerel.dieselist.R
import com.evnerel.dieselist.ws.DieselistServices

internal class RetrieveBusinessObjectsRunnable(private val dieserResponse: DieselistServices.DieserResponse, private val fragmentActivity: FragmentActivity, private val fragment: CalendarFragment) : Runnable {

    override fun run() {
        // show loading
        val progressDialog = ProgressDialog(fragment.activity)
        progressDialog.setMessage(fragment.getString(R.string.loading)) // Setting Message
        progressDialog.setCancelable(false) // Progress Dialog Cancelable false
        // The dialog is shown only while the fragment's activity is neither finishing nor
        // destroyed. A null activity also skips showing it, because null == false is false.
        if (fragment.activity?.isFinishing == false && fragment.activity?.isDestroyed == false) {
            progressDialog.show() // Display Progress Dialog
        }

        val mAuth = FirebaseAuth.getInstance()
        // The completion listener is scoped to fragmentActivity, so Play services removes it when
        // that activity stops. Both the success and the failure branches dismiss the dialog.
        mAuth.signInWithCustomToken(dieserResponse.token).addOnCompleteListener(fragmentActivity, OnCompleteListener {
            task ->
            if (task.isSuccessful) {
                progressDialog.dismiss()
            }
            if (!task.isSuccessful) {
                progressDialog.dismiss()
                Toast.makeText(fragment.activity, "ReAutentication failed.", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
