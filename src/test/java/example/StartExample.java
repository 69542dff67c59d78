package example;

import android.content.Intent;

import app.network.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the replacement server, then the example host, which starts the SDK. Prints
 * the screen the SDK shows with its texts and saves a picture of it to target/screen.png; when the
 * SDK finishes at once (an unknown token), prints what the example host receives instead.
 * Run with: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        ReplacementServer.restart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class);
        FlowDriver flow = new FlowDriver(intent.putExtra(ExampleHostActivity.TOKEN_EXTRA, System.getProperty("gallaza.token", "demo-token")));
        FlowDriver.waitFor("the first screen", () -> flow.activity().isFinishing()
                || !flow.screens().isEmpty() && !flow.shows("SplashScreenFragment"));
        if (flow.activity().isFinishing()) {
            flow.returnToHost();
            return;
        }
        System.out.println("Screen: " + flow.screens());
        System.out.println("Texts: " + FlowDriver.visibleTexts(flow.activity()));
        FlowDriver.savePng(flow.activity(), "target/screen.png");
        System.out.println("Picture: target/screen.png");
    }
}
