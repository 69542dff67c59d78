package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.support.v4.app.DialogFragment

/**
 * Base of the SDK's dialogs; they observe their view models through the view's lifecycle.
 */
open class FragmentDialogLifecycleFragment : DialogFragment()
