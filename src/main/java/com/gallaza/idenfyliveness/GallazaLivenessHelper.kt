package com.gallaza.idenfyliveness

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.content.Intent
import com.facetec.zoom.sdk.ZoomVerificationActivity

/**
 * Entry point of the liveness module: its presence turns the liveness check on. It opens the
 * vendor's verification screen under its request code and holds whether the vendor SDK reported
 * an error.
 */
class GallazaLivenessHelper {
    val REQUEST_CODE_VERIFICATION = 1002

    val zoomErrorOccured = MutableLiveData<Boolean>()

    fun startActivityForResult(activity: Activity) {
        activity.startActivityForResult(Intent(activity, ZoomVerificationActivity::class.java), REQUEST_CODE_VERIFICATION)
    }
}
