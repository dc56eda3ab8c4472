/*
 * Runs as a single JUnit test under the Robolectric runner, with native graphics and a fixed
 * 360×640 dp xhdpi screen, so the saved picture always has the same size. start drives the whole
 * run and stops the server in a finally block, even when launching, drawing or saving fails.
 * printTexts walks the launched window's view tree depth-first.
 */
package com.melvetor.saudiamedical;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import stubs.ClinicServer;

/**
 * The app's start on this machine, where Robolectric is the host: starts the stand-in clinic
 * server, points the server setting at it, launches the launcher's activity, prints the texts on
 * the screen and saves a picture of it to target/screen.png. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // start(0) returns the value used as the port, and it goes into server.url before any
        // activity exists, so the app's first request already reaches this server.
        ClinicServer server = new ClinicServer(Paths.get("stubs", "clinic-data.txt"));
        System.setProperty("server.url", "http://localhost:" + server.start(0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher intent names its activity only as a class-name string, so the class is
            // loaded by name; the unchecked cast is why the method suppresses that warning.
            Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, so its views are laid
            // out before they are read or drawn.
            Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + start.getSimpleName());
            printTexts(screen);

            // The bitmap takes the laid-out size of the decor view; drawing the decor view
            // captures the whole window, including its bars.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // try-with-resources closes the file even if compress throws; the target directory
            // must already exist, or opening the stream fails.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children. A TextView with empty
     * text prints its hint instead, and prints nothing when both are empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        // Children are visited in index order, so the output follows the layout from top to
        // bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
