package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.support.v4.app.Fragment

/**
 * Base of the SDK's screens; they observe their view models through the view's lifecycle.
 */
open class ViewLifecycleFragment : Fragment()
