/*
 * Robolectric tests of the member screen's web page fragment and its JavaScript bridge. open()
 * puts a WebViewFragment for a path into the screen's container and returns the WebView left in
 * GlobalVariables.currentFragmentWebView. Tests then read the URL it loaded or call its
 * WebViewClient and WebChromeClient by hand. Bridge calls go through bridge(webView, pageUrl),
 * which acts only for https pages of the app host. For that reason appPage() opens the home page
 * and binds the bridge to its https address. Static state in IabHelper and GlobalVariables carries
 * across tests, so reset() clears it after each one.
 */
package com.priretec.priretec.activities.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priretec.priretec.AppTestSupport;
import com.priretec.priretec.R;
import com.priretec.priretec.activities.LoginActivity;
import com.priretec.priretec.activities.MemberActivity;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.utilities.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest extends AppTestSupport {
    /**
     * Relative paths passed to open() are loaded under this host, as the URL asserts show.
     */
    private static final String APP = "https://m.sample-app.example";
    private MemberActivity activity;

    @Before
    public void openTheMemberScreen() {
        activity = openMemberActivity("ayse", "ayse123");
        waitForTasks();
    }

    @After
    public void reset() {
        // These statics outlive a single test, so a paid flag or a stored login response would
        // otherwise leak into the next test.
        IabHelper.paid = false;
        GlobalVariables.facebookResponse = null;
    }

    /** Opens the page in the member's screen, as MemberActivity opens its pages. */
    private WebView open(String url) {
        // commitNow runs the replacement synchronously, so the fragment's view and the WebView it
        // publishes exist when this returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, WebViewFragment.newInstance(url)).commitNow();
        return GlobalVariables.currentFragmentWebView;
    }

    private WebViewFragment.WebAppInterface appPage() {
        // Binding the bridge to the https home page address lets its calls pass the host check.
        return bridge(open("/Mobile/Home.aspx"), APP + "/Mobile/Home.aspx");
    }

    private String drawerNots() {
        return ((TextView) activity.findViewById(R.id.drawer_nots)).getText().toString();
    }

    @Test
    public void thePageUrlCarriesTheTokenAndTheLocation() {
        Location location = new Location("gps");
        location.setLatitude(41.5);
        location.setLongitude(29.25);
        GlobalVariables.currentLocation = location;

        WebView webView = open("/Mobile/Home.aspx");
        // The query starts with "?&". The token comes next, then the current location: 41.5 and
        // 29.25 become ltd=41.5&lngt=29.25.
        assertEquals(APP + "/Mobile/Home.aspx?&access_token=token-ayse&ltd=41.5&lngt=29.25", shadowOf(webView).getLastLoadedUrl());
        // currentUrl keeps the same address in lower case.
        assertEquals(APP.toLowerCase() + "/mobile/home.aspx?&access_token=token-ayse&ltd=41.5&lngt=29.25", GlobalVariables.currentUrl);
    }

    @Test
    public void theRegisterPageGetsTheFacebookIds() throws Exception {
        GlobalVariables.facebookResponse = new JSONObject("{\"id\":\"fb-9\"}");
        activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("facebookId", "fb-7").commit();

        WebView webView = open("/Mobile/Register.aspx");
        // Both ids go out as facebookId: first the one from the login response, then the stored
        // one, and the token last.
        assertEquals(APP + "/Mobile/Register.aspx?&facebookId=fb-9&facebookId=fb-7&access_token=token-ayse", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPdfGoesThroughTheViewerAndAnImageHasNoPadding() {
        WebView pdf = open(APP + "/Files/sozlesme.pdf");
        // A PDF is not loaded directly; its absolute address is passed to the online document
        // viewer.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + APP + "/Files/sozlesme.pdf", shadowOf(pdf).getLastLoadedUrl());
        // A relative PDF gets the host inside the viewer's address.
        assertEquals(shadowOf(pdf).getLastLoadedUrl(), shadowOf(open("/Files/sozlesme.pdf")).getLastLoadedUrl());

        WebView image = open("/Images/1.jpg");
        assertEquals(APP + "/Images/1.jpg", shadowOf(image).getLastLoadedUrl());
        // An image page leaves the layout with no left padding.
        assertEquals(0, activity.findViewById(R.id.layout).getPaddingLeft());
    }

    @Test
    public void theLoadingViewShowsUntilProgress100AndAnErrorToasts() {
        WebView webView = open("/Mobile/Home.aspx");
        View loading = activity.findViewById(R.id.loading);
        // The client callbacks are called by hand because Robolectric's WebView does not load
        // pages itself.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, APP + "/Mobile/Home.aspx", null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Below 100, the loading view shows and the page stays hidden.
        assertEquals(View.GONE, webView.getVisibility());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", APP);
        // The error toast is "Hata : " followed by the description passed to onReceivedError.
        assertEquals("Hata : net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBridgeAnswersOnlyHttpsAppPages() {
        WebView webView = open("/Mobile/Home.aspx");
        // Plain http on the app host and https on another host are both ignored: no toast appears,
        // and the member stays signed in.
        bridge(webView, "http://m.sample-app.example/Mobile/Home.aspx").showToast("http");
        bridge(webView, "https://other.example/Mobile/Home.aspx").logOut();
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(GlobalVariables.me);

        bridge(webView, APP + "/Mobile/Home.aspx").showToast("Merhaba");
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sceneCallsStartTheirScreens() {
        WebViewFragment.WebAppInterface page = appPage();
        // getNextStartedActivity removes the intent it returns, so each assert sees the activity
        // started by the call just before it.
        page.gotoMemberScene();
        assertEquals(MemberActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        page.gotoLoginScene();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Restarting starts the sign-in screen and finishes the current one.
        page.restartActivity();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMessageOpensItsPageAndOnlyAnotherMessageRefreshesTheDrawer() {
        appPage().gotoMessageDetail("15");
        // Idling lets the posted navigation run, so the message page's WebView replaces the home
        // page's in GlobalVariables.
        shadowOf(Looper.getMainLooper()).idle();
        WebView message = GlobalVariables.currentFragmentWebView;
        // Only the prefix is checked, because the rest of the query carries the token.
        assertTrue(shadowOf(message).getLastLoadedUrl().startsWith(APP + "/Mobile/MessageDetail.aspx?sid=15&"));

        GlobalVariables.me.NewMessageCount = 7;
        WebViewFragment.WebAppInterface page = bridge(message, APP + "/Mobile/MessageDetail.aspx?sid=15");
        // Checking the id of the open message sets the drawer to 2 rather than the stored 7. A
        // different id shows the stored 7.
        page.checkNotification("15");
        assertEquals("2 yeni mesaj", drawerNots());
        page.checkNotification("16");
        assertEquals("7 yeni mesaj", drawerNots());
    }

    @Test
    public void cancelOpensTheStoreSubscriptions() {
        // Cancelling opens the store's account page with ACTION_VIEW.
        appPage().gotoCancel();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/account"), intent.getData());
    }

    @Test
    public void refreshNotificationShowsTheCountInTheDrawerAndOnTheBadge() {
        ComponentName launcher = new ComponentName(activity, "Launcher");
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(launcher);
        // Registers a receiver for the badge action, so the package manager reports a handler for
        // the badge broadcast.
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        appPage().refreshNotification(4);
        assertEquals(4, GlobalVariables.me.NewMessageCount);
        assertEquals("4 yeni mesaj", drawerNots());
        // The first broadcast sent in this test carries the count as badge_count.
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(4, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void thePeopleModalHidesAndShows() {
        // The modal calls are bound to the child WebView with the modal page address, which passes
        // the host check.
        WebViewFragment.WebAppInterface modal = bridge(GlobalVariables.currentChildFragmentWebView, APP + "/Mobile/JustModals.aspx?v2=true");
        View modals = activity.findViewById(R.id.webView_modals);
        modal.showWebView();
        assertEquals(View.VISIBLE, modals.getVisibility());
        modal.hideWebView("true");
        assertEquals(View.GONE, modals.getVisibility());
    }

    @Test
    public void refreshMemberReloadsTheMemberAndANewPictureReachesTheDrawer() {
        // Service record 1 is the signed-in member, so the reload picks up these values.
        service.members.get(1L).put("ProfileImage", "/Images/8.png");
        service.members.get(1L).put("NewMessageCount", "9");

        appPage().refreshMember();
        // The reload completes asynchronously, so the test polls until the new count lands before
        // checking the picture.
        waitFor(() -> GlobalVariables.me.NewMessageCount == 9);
        assertEquals("/Images/8.png", GlobalVariables.currentProfilePicture);
    }

    @Test
    public void logOutSignsOutAndShowsTheSignIn() {
        appPage().logOut();
        assertNull(GlobalVariables.me);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnpaidPurchaseBuysNothing() {
        // While IabHelper.paid is false, nothing reaches the service and the membership type stays
        // 1.
        appPage().purchase("uyelik_1ay");
        waitForTasks();
        assertEquals("Satın alma tamamlanmadı", ShadowToast.getTextOfLatestToast());
        assertTrue(service.purchases.isEmpty());
        assertEquals(1, GlobalVariables.me.MembershipType);
    }

    @Test
    public void aPaidPurchaseIsRecordedAndTheMemberRefreshed() {
        IabHelper.paid = true;
        appPage().purchase("uyelik_1ay");
        // Type 3 appears only after the purchase is recorded and the member is reloaded, so the
        // test polls for it.
        waitFor(() -> GlobalVariables.me.MembershipType == 3);
        assertEquals("uyelik_1ay", service.purchases.get(0).get("sku"));
        assertNotNull(service.purchases.get(0).get("expiryDate"));
    }

    @Test
    public void aPickedImageOrACancelReachesTheWaitingFileInput() throws Exception {
        WebView webView = open("/Mobile/EditProfile.aspx");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-element array lets the anonymous callback hand its value back to the test.
        Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser dialog is the gallery choice, which starts a GET_CONTENT request
        // for a result.
        dialog.getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri image = Uri.parse("content://media/external/images/media/5");
        // Delivering the picked image as the result must reach the waiting callback as a
        // one-element array.
        shadowOf(activity).receiveResult(gallery, MemberActivity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);

        // It starts non-null, so a null at the end proves the callback ran with null.
        Uri[] legacy = {Uri.EMPTY};
        // getMethod finds only public methods, and setAccessible lets the call through when the
        // declaring class itself is not public.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                legacy[0] = value;
            }
        });
        // Cancelling the chooser must answer the waiting callback with null.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(legacy[0]);
    }
}
