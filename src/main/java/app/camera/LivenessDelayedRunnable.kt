package app.camera

/**
 * Delayed call into the liveness view model, made only while the fragment still has an activity.
 */
internal class LivenessDelayedRunnable(private val observer: LivenessStateObserver) :
    Runnable {
    /**
     * Skipped when the fragment has lost its activity, so a late post after detach does nothing.
     */
    override fun run() {
        observer.fragment.activity?.let { activity ->
            observer.fragment.livenessViewModel().requestLivenessStep(activity, true)
        }
    }
}
