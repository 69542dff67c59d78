package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Android system for a host and the SDK under Robolectric: starts the activity that the
 * host asked for, runs the main looper while the SDK works, and hands the SDK's result back to the
 * host.
 */
public final class FlowDriver {
    public final ExampleHostActivity host;
    public ActivityController<CameraPreviewActivity> sdk;
    private ShadowActivity.IntentForResult started;

    private static final List<ActivityController<CameraPreviewActivity>> LAUNCHED = new ArrayList<>();

    /** Ends every SDK activity a test started, so that none of their late work reaches the next test. */
    public static void closeAll() {
        for (ActivityController<CameraPreviewActivity> controller : LAUNCHED) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        LAUNCHED.clear();
    }

    public FlowDriver(Intent hostIntent) {
        host = Robolectric.buildActivity(ExampleHostActivity.class, hostIntent).setup().get();
        launchSdk(host);
    }

    /** Starts the SDK anew from the host, with the given settings, as startAuthentication. */
    public void restartWith(com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings settings) {
        if (!sdk.get().isDestroyed()) sdk.pause().stop().destroy();
        com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController.getInstance().startAuthentication(host, ExampleHostActivity.REQUEST_CODE, settings);
        launchSdk(host);
    }

    /** Starts the SDK screen that the given activity (or application) asked for. */
    public void launchSdk(android.content.Context starter) {
        started = starter instanceof Activity ? shadowOf((Activity) starter).getNextStartedActivityForResult() : null;
        Intent intent = started != null ? started.intent
                : starter instanceof Activity ? shadowOf((Activity) starter).getNextStartedActivity()
                : shadowOf((android.app.Application) starter).getNextStartedActivity();
        sdk = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
        LAUNCHED.add(sdk);
    }

    public CameraPreviewActivity activity() {
        return sdk.get();
    }

    /** Runs the main looper, letting background work land, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean shows(String tag) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && fragment.getView() != null;
    }

    public void waitForScreen(String tag) {
        waitFor(tag, () -> shows(tag) && !shows("SplashScreenFragment"));
    }

    /** The tags of the screens shown, topmost last. */
    public List<String> screens() {
        List<String> tags = new ArrayList<>();
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (fragment.getTag() != null && fragment.isAdded()) tags.add(fragment.getTag());
        }
        return tags;
    }

    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public void click(int id) {
        View view = activity().findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity().getResources().getResourceEntryName(id));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the SDK's result to the activity that started it, as Android would once it finishes. */
    public void returnToHost() {
        waitFor("the SDK to finish", () -> activity().isFinishing());
        ShadowActivity shadow = shadowOf(activity());
        shadowOf(host).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    public static void savePng(AppCompatActivity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
