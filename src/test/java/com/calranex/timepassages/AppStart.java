/*
 * Launches the app against the replacement server and lets its start-up settle. It then reports
 * the first screen twice: as text, through a depth-first walk of the visible view tree, and as a
 * 1080 by 1920 PNG drawn from the decor view.
 */
package com.calranex.timepassages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the replacement server, launches MainActivity under
 * Robolectric with apiBaseUrl pointed at it, prints the texts the first screen shows and writes a
 * screenshot of it to target/start-screen.png. Run only when asked for (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        // The condition holds at once, so this is a single idle of the main looper. The sleep then
        // gives background work and server replies time to post their results, which the following
        // idle runs.
        AppTestSupport.waitUntil(() -> true);
        Thread.sleep(1500);
        AppTestSupport.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("First screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // the picture fills the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so texts in hidden
        // parts of the screen are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
