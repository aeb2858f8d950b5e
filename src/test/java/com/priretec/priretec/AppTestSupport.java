package com.priretec.priretec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.priretec.priretec.activities.MemberActivity;
import com.priretec.priretec.activities.fragments.WebViewFragment;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.WebService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.SoapService;

/**
 * Base of the tests: each test has its own SOAP stand-in with the app's settings pointed at it.
 * The helpers wait on AsyncTasks and play a web page's part.
 */
public abstract class AppTestSupport {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pendingTasks = new AtomicInteger();
    protected SoapService service;

    /** AsyncTasks run one at a time, as on a device, and are counted so that a test can wait for them. */
    @Before
    public void startStandIn() throws Exception {
        service = startService();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            worker.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopStandIn() {
        service.stop();
    }

    public static SoapService startService() throws Exception {
        SoapService service = new SoapService(0);
        GlobalVariables.webServiceUrl = service.url();
        GlobalVariables.imageHost = service.host();
        return service;
    }

    /** Signs in through the service as LoginActivity does and opens the member's screen. */
    public static MemberActivity openMemberActivity(String user, String password) {
        GlobalVariables.People = null;
        GlobalVariables.goBackToPeopleScene = false;
        GlobalVariables.currentLocation = null;
        GlobalVariables.me = new WebService().checkIfPatient(user, password, "", "");
        GlobalVariables.AccessToken = GlobalVariables.me.AccessToken;
        return Robolectric.buildActivity(MemberActivity.class).setup().get();
    }

    /** Starts the page in the web view, as the page itself would, and gives its bridge object. */
    public static WebViewFragment.WebAppInterface bridge(WebView webView, String pageUrl) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, pageUrl, null);
        return (WebViewFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** Waits until no AsyncTask is running or queued, and their results have been handed over. */
    public static void waitForTasks() {
        waitFor(() -> pendingTasks.get() == 0);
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
