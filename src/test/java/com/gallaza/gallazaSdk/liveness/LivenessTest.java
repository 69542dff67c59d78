/*
 * Drives LivenessesViewModel directly, with a bare FragmentActivity as host and the vendor's
 * ZoomVerificationActivity built by Robolectric. Initialization runs as main-looper tasks until a
 * Success result lands. A verification started without initialization ends in LivenessErrorState.
 * Repeated failure results are turned into retry states and then a lockout event.
 */
package com.gallaza.gallazaSdk.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.facetec.zoom.sdk.ZoomVerificationActivity;
import com.facetec.zoom.sdk.ZoomVerificationResult;
import com.facetec.zoom.sdk.ZoomVerificationStatus;
import com.gallaza.gallazaSdk.liveness.events.LivenessErrorState;
import com.gallaza.gallazaSdk.liveness.events.LivenessRetryState;
import com.gallaza.idenfyliveness.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LivenessTest {

    /**
     * Builds the result intent handed to handleVerificationResult, carrying the verification
     * result under the extra key the view model reads.
     */
    private static Intent verification(ZoomVerificationStatus status) {
        return new Intent().putExtra("zoomsdk.signup.verifyResult", new ZoomVerificationResult(status));
    }

    @Test
    public void refusedLicenceIsRetriedThenReportedAsFailed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LivenessesViewModel viewModel = new LivenessesViewModel(RuntimeEnvironment.getApplication());
        int firstRound = stepsUntilResult(viewModel, activity);
        Result.Success<?> result = (Result.Success<?>) viewModel.getResultLiveData().getValue();
        // The result wraps an android.util.Pair whose first value is expected to be false after
        // this initialization.
        assertFalse((Boolean) ((android.util.Pair<?, ?>) result.getData()).first);

        // A later initialization gets as many retries as the first.
        viewModel.getResultLiveData().setValue(null);
        // stepsUntilResult waits for a non-null value, so the old result is cleared first;
        // otherwise the second count would be zero.
        assertEquals(firstRound, stepsUntilResult(viewModel, activity));
    }

    private static int stepsUntilResult(LivenessesViewModel viewModel, FragmentActivity activity) {
        viewModel.initializeZoom(activity, false);
        int steps = 0;
        // Runs one posted task at a time, so the count measures how many looper tasks the
        // initialization needs. The cap of 100 stops a result that never comes from looping
        // forever.
        while (viewModel.getResultLiveData().getValue() == null && steps < 100) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            steps++;
        }
        return steps;
    }

    @Test
    public void verificationLaunchedWithoutInitializationReportsThatNoCheckRan() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LivenessesViewModel viewModel = new LivenessesViewModel(RuntimeEnvironment.getApplication());
        viewModel.startLiveness(activity);
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ZoomVerificationActivity.class.getName(), launched.intent.getComponent().getClassName());
        assertEquals(viewModel.loadLivenessHelper().getREQUEST_CODE_VERIFICATION(), launched.requestCode);

        // Under Robolectric the vendor activity finishes at once with RESULT_OK, and its result
        // intent is then fed back as the verification outcome.
        Activity verification = Robolectric.buildActivity(ZoomVerificationActivity.class, launched.intent).setup().get();
        assertTrue(verification.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        viewModel.handleVerificationResult("demo-token", shadowOf(verification).getResultIntent());
        assertTrue(viewModel.getStatusLiveData().getValue() instanceof LivenessErrorState);
    }

    @Test
    public void repeatedCameraFailuresAreRetriedThenLockTheUserOut() {
        LivenessesViewModel viewModel = new LivenessesViewModel(RuntimeEnvironment.getApplication());
        // Each of three camera failures is expected to yield a retry state. The internal error
        // that follows sets the locked-out event to TRUE.
        for (int failure = 0; failure < 3; failure++) {
            viewModel.handleVerificationResult("demo-token", verification(ZoomVerificationStatus.FAILED_DUE_TO_CAMERA_ERROR));
            assertTrue(viewModel.getStatusLiveData().getValue() instanceof LivenessRetryState);
        }
        viewModel.handleVerificationResult("demo-token", verification(ZoomVerificationStatus.FAILED_DUE_TO_INTERNAL_ERROR));
        assertEquals(Boolean.TRUE, viewModel.getLockedOutEvent().getValue());
    }
}
