/*
 * Walks the app screen by screen under Robolectric with native graphics. Each activity gets up to
 * 15 s of looper time to start another activity or finish. It is then snapshotted, unless it
 * finished after starting a successor. The class named in the started intent is built as the next
 * screen, and the loop ends at the first screen that starts nothing.
 */
package com.velnenor.ippo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's run command: the host's part only. Launches LauncherActivity as the launcher does,
 * runs the main looper, follows each activity the app starts and writes a PNG of each screen
 * reached to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity current = Host.launch().get();
        for (int screen = 1; current != null; screen++) {
            final Activity shown = current;
            final Intent[] next = new Intent[1];
            try {
                // A timeout means the screen neither moved on nor finished. The assertion is
                // caught, so that screen is still written and next stays null, which ends the
                // loop.
                Host.runUntil(() -> (next[0] = shadowOf(shown).getNextStartedActivity()) != null
                        || shown.isFinishing(), 15000);
            } catch (AssertionError stays) {
                // The screen stays: it is where the run ends.
            }
            // Only a screen that finished after starting another, such as one that hands straight
            // on, goes unwritten; a screen that finished with no successor is still saved.
            if (!shown.isFinishing() || next[0] == null) {
                write(shown, new File(dir, screen + "-" + shown.getClass().getSimpleName() + ".png"));
            }
            System.out.println("screen " + screen + ": " + shown.getClass().getName());
            current = next[0] == null ? null : (Activity) Robolectric
                    .buildActivity(Class.forName(next[0].getComponent().getClassName())
                            .asSubclass(Activity.class), next[0]).setup().get();
        }
    }

    private static void write(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
        // height from a root that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
