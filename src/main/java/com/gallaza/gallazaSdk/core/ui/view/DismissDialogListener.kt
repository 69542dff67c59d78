package com.gallaza.gallazaSdk.core.ui.view

import android.content.DialogInterface

/**
 * Dialog listener that dismisses a dialog when clicked.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
