/*
 * Shows a dialog that cannot be cancelled, with the message taken from the intent's error extra
 * and an OK button that opens the url extra through an ACTION_VIEW intent. OK is rewired after the
 * dialog is shown, so pressing it launches the url but does not close the dialog. No control in
 * the dialog closes it.
 */
package com.welbelia.vpntunnel.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View

class AppOutdatedActivity : AppCompatActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values come only from the starting intent, so whoever starts this activity must put
        // "extra_error_message" and "extra_url" under exactly these keys.
        val errorMessage = getIntent().getStringExtra("extra_error_message")
        val url = getIntent().getStringExtra("extra_url")
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle("Please Update")
        alertBuilder.setMessage(errorMessage)
        alertBuilder.setCancelable(false)
        // The null listener just creates the button. Its real handler is attached once the dialog
        // is shown, because the button does not exist before then.
        alertBuilder.setPositiveButton(android.R.string.ok, null)
        val alertDialog = alertBuilder.create()
        // The positive button gets its own listener, so a click opens the url and leaves the dialog showing
        alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            public override fun onShow(dialogInterface: DialogInterface?) {
                (dialogInterface as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                    public override fun onClick(view: View?) {
                        openUrl(url)
                    }
                })
            }
        })
        alertDialog.show()
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object
}
