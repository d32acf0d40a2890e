/*
 * Runs the Run test through JUnitCore from main, printing each failure's trace and exiting with 0
 * only when every test passed. Run starts SplashActivity, waits until it launches its next
 * activity and builds MainActivity from that intent. After three seconds it walks the view tree to
 * print texts and draws the window into a PNG.
 */
package it.genova.amt.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a person would, on Robolectric against the stand-in server: SplashActivity
 * imports the data, then MainActivity opens. Prints the texts on screen and writes
 * target/screen.png. Run it as the README says.
 */
public class AppLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes drawing produce real pixels, and the qualifiers fix the screen
     * size the layout is measured against.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public static class Run {
        @Test
        public void start() throws Exception {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Waiting.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // visible() attaches the window so the decor view gets laid out; createBitmap below
            // needs a width and height above zero.
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
            long end = System.currentTimeMillis() + 3000; // lets the screen load what it asks for
            // Waits on wall-clock time, not on a condition, so anything the screen loads later
            // than three seconds is missing from the output.
            Waiting.until(() -> System.currentTimeMillis() > end);

            View root = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName());
            print(root);
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // FileOutputStream does not create directories, so target must exist in the working
            // directory.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        }

        private static void print(View view) {
            // An invisible or gone view is skipped together with its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Any TextView subclass with text, such as a Button or EditText, is printed indented
            // by two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
