/*
 * Starts the test SOAP service and opens the sign-in screen in Robolectric with native graphics.
 * It then draws the window into a bitmap, writes it as a PNG file and stops the service at the
 * end, even on failure.
 */
package com.priretec.priretec;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priretec.priretec.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.SoapService;

/**
 * The start (README): the SOAP stand-in from stubs/ answers, the launcher activity opens in
 * Robolectric and a picture of its screen is saved under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // startService also points GlobalVariables' addresses at this service. This class does not
        // extend AppTestSupport, so no per-test service exists.
        SoapService service = AppTestSupport.startService();
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
            // Idling the main looper runs the pending layout and posted work, so the window has
            // its size before it is drawn.
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; a zero width or height would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));

            String file = "target/start-login.png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 does not change the output. The assert
                // fails the run if compress reports failure.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Saved the sign-in screen to " + file + " (SOAP stand-in at " + service.url() + ")");
        } finally {
            service.stop();
        }
    }
}
