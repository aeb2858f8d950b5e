/*
 * Shows one page of the app in a WebView and lets that page call back into native code.
 * newInstance stores the address in the fragment arguments. onCreate reads it back, and
 * onCreateView builds the final address by adding sign-in, token and location parameters before
 * loading it. MyWebViewClient records each started page in pageUrl and shows the loading view,
 * while the WebChromeClient shows the page again at full progress and sends file choosers to
 * MemberActivity. WebAppInterface is exposed to JavaScript as "Android" and acts only while
 * pageUrl is an https address on the app's own host, sharing state with the rest of the app
 * through GlobalVariables.
 */
package com.priretec.priretec.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.priretec.priretec.R;
import com.priretec.priretec.activities.LoginActivity;
import com.priretec.priretec.activities.MemberActivity;
import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.ImageCaptureDialog;
import com.priretec.priretec.extensions.WebService;
import com.priretec.priretec.utilities.IabHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

/**
 * Each instance sets itself as GlobalVariables.currentFragment when created and puts its WebView
 * in one of two GlobalVariables slots, so the most recently created instance is the one other
 * screens reach.
 */
public class WebViewFragment extends Fragment {
    private String mURL;
    View loading;
    WebView webView;
    /**
     * Written by onPageStarted on the main thread and read by bridge calls, which WebView runs on
     * a separate thread; volatile makes the latest address visible there.
     */
    private volatile String pageUrl;

    private static final String URL = "url";
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Same as the two-argument form with section number 0; onCreate reads back only the URL
     * argument.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putString(URL, url);
        args.putInt(ARG_SECTION_NUMBER, 0);

        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewFragment newInstance(String url, int sectionNumber) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putString(URL, url);
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);

        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Like getActivity, this returns null once the fragment is detached; the chooser and bridge
     * code call it on each use instead of keeping an activity.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Gate for every bridge method: true only for an https page on the app's host, compared
     * without case, so plain http, any other host, or no started page yet gives false.
     */
    private boolean isAppPage() {
        String current = pageUrl;
        if (current == null) {
            return false;
        }
        Uri uri = Uri.parse(current);
        return "https".equalsIgnoreCase(uri.getScheme()) && "m.sample-app.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVariables.currentFragment = this;

        // getArguments is null when the fragment is built with the public constructor instead of
        // newInstance; mURL then stays null, and onCreateView needs it set.
        if (getArguments() != null) {
            mURL = getArguments().getString(URL);
        }
    }

    @Override
    public void onDetach() {
        if (webView != null) {
            // Loading a blank page stops the current page and its scripts as the fragment leaves
            // its activity; onDestroy does the same.
            webView.loadUrl("about:blank");
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        webView = view.findViewById(R.id.webView);
        loading = view.findViewById(R.id.loading);

        // Addresses containing "justmodals" are overlays: no loading view, a transparent
        // background so the screen below shows through, and the WebView goes into the child slot
        // instead of the main one.
        if (mURL.toLowerCase().contains("justmodals")) {
            loading.setVisibility(View.GONE);
            webView.setBackgroundColor(Color.TRANSPARENT);
            GlobalVariables.currentChildFragmentWebView = webView;
        }
        else
            GlobalVariables.currentFragmentWebView = webView;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new MyWebViewClient());

        //web uygulaması android ile konuşmak için. buradaki Android nesnesini web uygulamasında öncelikle ekliyoruz, ardından web uygulaması onun içerisindeki fonksiyonları çağırabilir
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Works with onPageStarted to swap the loading view and the page: each page start hides
        // the page, and reaching 100 percent shows it again.
        webView.setWebChromeClient(new WebChromeClient()         {
            @Override
            public void onProgressChanged(WebView view, int newProgress)           {
                if (newProgress == 100) {
                    loading.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            // legacy file upload callback (hidden method)
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                ((MemberActivity)getLifecycleActivity()).mUploadMessage = uploadMsg;
                // The three legacy overloads and onShowFileChooser do the same thing: they keep
                // the WebView's callback on the activity and open the image capture dialog, so the
                // host activity must be a MemberActivity for the cast to succeed.
                new ImageCaptureDialog(getLifecycleActivity()).getImageDialog();
            }

            // legacy file upload callback (hidden method)
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                ((MemberActivity)getLifecycleActivity()).mUploadMessage = uploadMsg;
                new ImageCaptureDialog(getLifecycleActivity()).getImageDialog();
            }

            // legacy file upload callback (hidden method)
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                ((MemberActivity)getLifecycleActivity()).mUploadMessage = uploadMsg;
                new ImageCaptureDialog(getLifecycleActivity()).getImageDialog();
            }

            // file upload callback (public method)
            @SuppressWarnings("all")
            public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                ((MemberActivity)getLifecycleActivity()).mUploadMessages = filePathCallback;
                new ImageCaptureDialog(getLifecycleActivity()).getImageDialog();
                // Returning true tells WebView the chooser is handled here, so the stored callback
                // is the one expected to receive the result.
                return true;
            }

        });

        String url = mURL;

        // A relative PDF gets the host here, inside the viewer's address.
        if (url.toLowerCase().contains(".pdf")) {
            url = "https://docs.google.com/gview?embedded=true&url=" + (url.startsWith("/") ? "https://m.sample-app.example" + url : url);
        }

        else if (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".png")) {
            // Images load with no added parameters; only the layout padding is removed so the
            // image fills the area.
            LinearLayout layout = view.findViewById(R.id.layout);
            layout.setPadding(0, 0, 0, 0);
        }

        else {
            // Makes sure a separator is present so every later parameter can start with "&":
            // "/Register.aspx" becomes "/Register.aspx?" and "/list.aspx?p=2" becomes
            // "/list.aspx?p=2&", which gives "?&googleId=..." once a parameter follows.
            url += url.contains("?") ? "&" : "?";

            //google kullanıcı bilgisi
            if (GlobalVariables.googleSignInAccount != null && url.toLowerCase().contains("register.aspx")) {
                // Only registration pages get the Google account fields, and each is URL-encoded,
                // unlike the Facebook id, token and coordinates added below.
                url = url + "&googleId=" + Uri.encode(GlobalVariables.googleSignInAccount.getId());
                url = url + "&email=" + Uri.encode(GlobalVariables.googleSignInAccount.getEmail());
                url = url + "&lastname=" + Uri.encode(GlobalVariables.googleSignInAccount.getFamilyName());
                url = url + "&name=" + Uri.encode(GlobalVariables.googleSignInAccount.getGivenName());
            }

            //facebook kullanıcı bilgisi
            if (GlobalVariables.facebookResponse != null && url.toLowerCase().contains("register.aspx")) {
                // A response without "id" throws JSONException, which is printed, and the URL is
                // left without this parameter.
                try {
                    url = url + "&facebookId=" + GlobalVariables.facebookResponse.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // saved facebook id
            if (url.toLowerCase().contains("register.aspx")) {
                // Read from the private "userinfo" preferences and added on top of any id taken
                // from facebookResponse above, so both can appear.
                String facebookId = getLifecycleActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("facebookId", "");

                if (facebookId != null && !facebookId.equals("")) {
                    url = url + "&facebookId=" + facebookId;
                }
            }

            // Unlike the sign-in fields, the token is added to every page that is neither a PDF
            // nor an image.
            if (GlobalVariables.AccessToken != null)
                url = url + "&access_token=" + GlobalVariables.AccessToken;

            // Coordinates are written as Java prints doubles, for example "&ltd=41.0&lngt=29.0".
            if (GlobalVariables.currentLocation != null)
                url = url + "&ltd=" + GlobalVariables.currentLocation.getLatitude() + "&lngt=" + GlobalVariables.currentLocation.getLongitude();
        }
        // Relative paths get the app's https host in front; any address already containing it,
        // including a viewer address built above, is loaded as it is.
        if (! url.contains("https://m.sample-app.example")) {
            url = "https://m.sample-app.example" + url;
        }

        // checkNotification parses this lowercased copy, so its path and sid value are compared in
        // lower case.
        GlobalVariables.currentUrl = url.toLowerCase();

        webView.loadUrl(url);

        Log.d("TEST", mURL);

        return view;
    }

    /**
     * Reloads the signed-in member: doInBackground calls the web service with the current MemberID
     * off the main thread, and onPostExecute applies the result on the main thread.
     */
    public class RefreshMember extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... strings) {
            return new WebService().refreshMember(GlobalVariables.me.MemberID);
        }

        @Override
        protected void onPostExecute(Object object) {
            // A null result leaves GlobalVariables.me as it was.
            if (object != null) {
                GlobalVariables.me = (WS_Members) object;

                // The drawer picture is redrawn only when the new ProfileImage is not the same
                // reference as currentProfilePicture and the fragment is still attached to exactly
                // a MemberActivity.
                if (GlobalVariables.currentProfilePicture != GlobalVariables.me.ProfileImage && getLifecycleActivity() != null && getLifecycleActivity().getClass() == MemberActivity.class) {
                    ((MemberActivity) getLifecycleActivity()).refreshProfilePicture();
                }
            }
        }
    }

    //bu sınıf javascript ten erişebileceğim sınıf
    public class WebAppInterface {
        Fragment mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Fragment c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            // Every bridge method starts with this check, so calls made while another host's page
            // is showing do nothing.
            if (!isAppPage()) return;
            Toast.makeText(getLifecycleActivity(), toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void gotoMemberScene() {
            if (!isAppPage()) return;
            // Opens the member screen and finishes the current activity, so going back does not
            // return to it; gotoLoginScene does the same for login.
            Intent intent = new Intent(getLifecycleActivity(), MemberActivity.class);
            startActivity(intent);
            getLifecycleActivity().finish();
        }

        @JavascriptInterface
        public void gotoLoginScene() {
            if (!isAppPage()) return;
            Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);
            startActivity(intent);
            getLifecycleActivity().finish();
        }

        @JavascriptInterface
        public void gotoNextPerson() {
            if (!isAppPage()) return;
            WebViewFragment.hideKeyboard(getLifecycleActivity());

            // currentPeopleFragment must be set when the page calls this; after moving to the next
            // person a confirmation toast is shown.
            GlobalVariables.currentPeopleFragment.moveToNextPerson(false, true, false);

            Toast.makeText(getLifecycleActivity(), "Mesajınız iletildi!", Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void gotoMessageDetail(String messageID) {
            if (!isAppPage()) return;
            // The class is compared exactly, so any other activity ignores the call, and messageID
            // must parse as a long or Long.parseLong throws NumberFormatException.
            if (getLifecycleActivity().getClass() == MemberActivity.class) {
                ((MemberActivity) getLifecycleActivity()).goToMessage(Long.parseLong(messageID));
            }
        }

        @JavascriptInterface
        public void gotoCancel() {
            if (!isAppPage()) return;
            //abonelik iptali yada değişikliği
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account"));

            startActivity(intent);
        }

        @JavascriptInterface
        public void checkNotification(String sid) {
            if (!isAppPage()) return;
            Uri uri = Uri.parse(GlobalVariables.currentUrl);

            // Example: on ".../messagedetail.aspx?sid=12" a call with sid "12" returns without
            // refreshing the drawer, while any other page or sid refreshes it.
            if (GlobalVariables.currentUrl.contains("messagedetail.aspx") && uri.getQueryParameter("sid").equals(sid))
                return;

            if (getLifecycleActivity().getClass() == MemberActivity.class) {
                ((MemberActivity) getLifecycleActivity()).refreshDrawerNots(false);
            }
        }

        @JavascriptInterface
        public void refreshNotification(int count) {
            if (!isAppPage()) return;
            // The count is stored on the shared member before the drawer refresh and is also used
            // as the launcher icon badge below.
            GlobalVariables.me.NewMessageCount = count;

            if (getLifecycleActivity().getClass() == MemberActivity.class) {
                ((MemberActivity) getLifecycleActivity()).refreshDrawerNots(false);
            }

            //badge count
            ShortcutBadger.applyCount(getLifecycleActivity(), count);
        }

        @JavascriptInterface
        public void hideWebView(String refresh) {
            if (!isAppPage()) return;
            // Only the exact string "true" asks for a refresh; null or any other text passes
            // false.
            GlobalVariables.currentPeopleFragment.hideWebView("true".equals(refresh));
            hideKeyboard(getLifecycleActivity());
        }

        @JavascriptInterface
        public void showWebView() {
            if (!isAppPage()) return;
            GlobalVariables.currentPeopleFragment.showWebView();
        }

        @JavascriptInterface
        public void refreshMember() {
            if (!isAppPage()) return;
            // Starts a new RefreshMember task; its result arrives later in onPostExecute, not in
            // this call.
            new RefreshMember().execute();
        }

        @JavascriptInterface
        public void logOut() {
            if (!isAppPage()) return;
            if (getLifecycleActivity().getClass() == MemberActivity.class) {
                ((MemberActivity) getLifecycleActivity()).logOut();
            }
        }

        @JavascriptInterface
        public void purchase(String productID) {
            if (!isAppPage()) return;
            if (getLifecycleActivity().getClass() == MemberActivity.class) {
                // An IabAsyncInProgressException from PurchaseItem is caught and printed here, so
                // the page gets no error back.
                try {
                    ((MemberActivity) getLifecycleActivity()).PurchaseItem(productID);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void restartActivity() {
            if (!isAppPage()) return;
            Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);

            // The current activity is finished before the login screen starts; the intent is built
            // first, while the activity is still available.
            getLifecycleActivity().finish();
            startActivity(intent);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded first so that isAppPage already checks the new page while it loads.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);

            // Overlay pages keep their WebView visible while they navigate.
            if (!mURL.toLowerCase().contains("justmodals")) {
                loading.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Uses the older error callback, which carries a numeric code and a description; only
            // the description is shown, in a short toast.
            Toast.makeText(getLifecycleActivity(), "Hata : " + description, Toast.LENGTH_SHORT).show();
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flags of 0 add no extra conditions to hiding the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
