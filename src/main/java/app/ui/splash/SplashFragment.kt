/*
 * Shows the splash layout from the SDK's resources and, while attached, keeps the host context as
 * a DocumentScanningFeatureListener, an interface that declares no methods.
 */
package app.ui.splash

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallazaSdk.R

/**
 * A Fragment that will be shown as a splash screen.
 */
class SplashFragment : Fragment() {

    interface DocumentScanningFeatureListener

    private var listener: SplashFragment.DocumentScanningFeatureListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.gallaza_splash_screen, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the listener fails attach with a RuntimeException, but a
        // null context fails earlier at the !! with a NullPointerException.
        if (context is SplashFragment.DocumentScanningFeatureListener) listener = context
        else throw RuntimeException(context!!.toString() + " must implement OnDocumentScanningFeatureListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference on detach keeps the fragment from holding its host after it
        // leaves.
        listener = null
    }

    override fun onPause() {
        super.onPause()
    }
}
