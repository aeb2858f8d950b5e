package com.priretec.priretec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priretec.priretec.classes.GlobalVariables;

import java.util.function.BooleanSupplier;

import standin.SoapService;

/** Starts the SOAP stand-in with the app's settings pointed at it, and waits on AsyncTasks. */
public class AppTestSupport {
    public static SoapService startService() throws Exception {
        SoapService service = new SoapService(0);
        GlobalVariables.webServiceUrl = service.url();
        GlobalVariables.imageHost = service.host();
        return service;
    }

    /** Runs the main looper until the condition holds; AsyncTask results arrive there. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
