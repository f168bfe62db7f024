package fr.welmevio.connectedpool;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudStandIn;

/**
 * Starts the app as its host does: Robolectric creates the Application of the manifest and opens the
 * launcher, with the cloud stand-in running on 127.0.0.1 (user demo@example.com, password demo123).
 * Prints the texts shown and saves a picture of the screen in target/screens.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn().start()) {
            cloud.pointAppHere();
            cloud.addUser("demo@example.com", "demo123");
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName() + ", cloud: " + cloud.getBaseUrl());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
                System.out.println("started: " + launcher.getName());
                for (String text : TestSupport.visibleTexts(controller.get().getWindow().getDecorView())) {
                    System.out.println("  text: " + text);
                }
                System.out.println("screen: " + TestSupport.saveScreen(controller.get(), launcher.getSimpleName()));
            }
        }
    }
}
