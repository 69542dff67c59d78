/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The verification screen: without an initialized SDK it ends at once, reporting that no check ran. */
public class ZoomVerificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra("zoomsdk.signup.verifyResult", new ZoomVerificationResult(ZoomVerificationStatus.SESSION_NOT_RUN));
        setResult(RESULT_OK, result);
        finish();
    }
}
