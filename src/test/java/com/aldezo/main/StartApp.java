package com.aldezo.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command ({@code mvn -q test -Dtest=StartApp}), not one of the tests (its name
 * does not end in Test): starts stubs/server on 127.0.0.1, launches the app's launcher activity
 * against it as a first run would, writes the first screen to target/start-screen.png and prints
 * its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server has to be up first, because startServer() also writes the phone_home_url that
        // launch() then uses.
        TestApp.startServer();
        try {
            Activity start = TestApp.launch().get();
            File png = new File("target/start-screen.png");
            // FileOutputStream does not create folders, so the parent is created in case target/
            // has none yet.
            png.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(png);
            try {
                // PNG is lossless, so the quality value of 100 has no effect here.
                screenshot(start).compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("First screen: " + start.getClass().getName() + ", written to " + png.getPath());
            for (String text : TestApp.shownTexts()) {
                System.out.println("  " + text);
            }
        } finally {
            // In finally, so that a failed launch or write does not leave the server running after
            // this run.
            TestApp.stopServer();
        }
    }

    /** Draws the activity's window as the screen shows it. */
    static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view. launch() has already made the screen
        // visible, and createBitmap throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
