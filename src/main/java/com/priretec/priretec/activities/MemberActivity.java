/*
 * Hosts the member's screens in one container. Every switch goes through showFragment, which also
 * closes the drawer. The screen works on the process-wide session in GlobalVariables: onCreate
 * needs GlobalVariables.me to be set already, and logOut clears it before returning to sign-in.
 * Back presses follow flags and state that the people screen leaves in GlobalVariables. A
 * subscription bought through IabHelper is recorded by WebService, and images picked for a page's
 * file input come back through onActivityResult to the waiting upload callbacks.
 */
package com.priretec.priretec.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.priretec.priretec.R;
import com.priretec.priretec.activities.fragments.PeopleFragment;
import com.priretec.priretec.activities.fragments.SupportFragment;
import com.priretec.priretec.activities.fragments.WebViewFragment;
import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.ImageCaptureDialog;
import com.priretec.priretec.extensions.ImageOperations.DownloadImageTask;
import com.priretec.priretec.extensions.WebService;
import com.priretec.priretec.utilities.IabHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The signed-in member's screen: the people screen first, the other screens in the same container,
 * and a side drawer with the member's picture, new-message count and the menu.
 */
public class MemberActivity extends AppCompatActivity {
    /**
     * The page's waiting file-input callbacks, one taking a single Uri and one taking an array.
     * onImageChosen answers each once and then clears it, so either is null when nothing waits.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessages;

    /**
     * Handed to the purchase flow. It differs from ImageCaptureDialog's request codes, which
     * onActivityResult tests for.
     */
    private static final int RC_PURCHASE = 10001;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ImageView drawerPhoto;
    private TextView drawerNots;
    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerPhoto = findViewById(R.id.drawer_photo);
        drawerNots = findViewById(R.id.drawer_nots);
        ((TextView) findViewById(R.id.drawer_name)).setText(GlobalVariables.me.GetNameWithAge());
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menuAc, R.string.menuKapat);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState, called after the listener is added, makes the toggle icon match the drawer's
        // current open or closed state.
        drawerToggle.syncState();

        findViewById(R.id.menu_people).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(PeopleFragment.newInstance());
            }
        });
        findViewById(R.id.menu_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SupportFragment.newInstance(1));
            }
        });
        findViewById(R.id.menu_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });

        mHelper = new IabHelper(this);

        refreshProfilePicture();
        refreshDrawerNots(false);
        // The drawer is filled before the people screen goes into the container.
        showFragment(PeopleFragment.newInstance());
    }

    private void showFragment(Fragment fragment) {
        // replace drops the previous screen and keeps no back stack, so onBackPressed decides
        // where back leads. commitAllowingStateLoss lets the switch go through even after the
        // activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes taps on the home icon to open or close the drawer; other items fall
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The order matters. A pending return to the people screen comes before closing an open
        // modal, and back leaves the activity only when neither applies. The flag is cleared first
        // so the next back press moves on to the later cases.
        if (GlobalVariables.goBackToPeopleScene) {
            GlobalVariables.goBackToPeopleScene = false;
            showFragment(PeopleFragment.newInstance());
        } else if (GlobalVariables.currentPeopleFragment != null && GlobalVariables.currentPeopleFragment.isVisible()
                && GlobalVariables.currentPeopleFragment.GetModalsVisibility()) {
            GlobalVariables.currentPeopleFragment.hideWebView(false);
        } else {
            super.onBackPressed();
        }
    }

    public void goToProfile(long memberId) {
        showFragment(WebViewFragment.newInstance("/Mobile/Profile.aspx?id=" + memberId));
    }

    // Called from the JavaScript bridge, off the UI thread.
    public void goToMessage(final long messageId) {
        // Fragment transactions must run on the UI thread, so the switch is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFragment(WebViewFragment.newInstance("/Mobile/MessageDetail.aspx?sid=" + messageId));
            }
        });
    }

    public void refreshProfilePicture() {
        // The shared picture path is updated even when it is null. The download starts only for a
        // non-null path, so without one the drawer image keeps what it shows.
        GlobalVariables.currentProfilePicture = GlobalVariables.me.ProfileImage;

        if (GlobalVariables.me.ProfileImage != null) {
            // The stored value is a server path appended to imageHost, so it must begin where the
            // host ends.
            new DownloadImageTask(drawerPhoto).execute(GlobalVariables.imageHost + GlobalVariables.me.ProfileImage);
        }
    }

    /** Shows GlobalVariables.me.NewMessageCount in the drawer; the flag is not used. */
    public void refreshDrawerNots(Boolean openDrawer) {
        // Posted to the UI thread so it can be called from background callbacks. The count is read
        // when the runnable runs, not when this method is called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = GlobalVariables.me.NewMessageCount;
                // For example, a count of 2 shows "2 yeni mesaj"; zero or a negative count shows
                // the no-messages text.
                drawerNots.setText(count > 0 ? count + " yeni mesaj" : "Yeni mesaj yok");
            }
        });
    }

    public void logOut() {
        // Clears the session and the people list so a later sign-in starts fresh. Fields not
        // listed here, such as the location or the current page, keep their values.
        GlobalVariables.me = null;
        GlobalVariables.AccessToken = null;
        GlobalVariables.People = null;
        GlobalVariables.prevPerson = null;
        GlobalVariables.currentProfilePicture = null;

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from the sign-in
        // screen cannot reach a member screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A one-month subscription of membership type 3. A paid purchase is recorded by the service
     * and the member is reloaded; an unpaid one only tells the member.
     */
    public void PurchaseItem(String productID) throws IabHelper.IabAsyncInProgressException {
        mHelper.launchSubscriptionPurchaseFlow(this, productID, RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabHelper.IabResult result, final IabHelper.Purchase purchase) {
                // A failure only shows its message to the member; nothing is sent to the service.
                if (result.isFailure()) {
                    showToast(result.getMessage());
                    return;
                }

                new AsyncTask<Void, Void, WS_Members>() {
                    @Override
                    protected WS_Members doInBackground(Void... params) {
                        // Locale.US keeps the digits and the pattern fixed whatever the device
                        // language. No time zone is set, so both times are in the device's zone.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        Calendar expiry = Calendar.getInstance();
                        expiry.setTimeInMillis(purchase.getPurchaseTime());
                        String purchaseTime = format.format(expiry.getTime());
                        // Calendar.add moves by one calendar month and clamps the day: a purchase
                        // on 31 January expires on the last day of February.
                        expiry.add(Calendar.MONTH, 1);

                        WebService webService = new WebService();
                        // A false or null reply counts as not recorded. Boolean.TRUE.equals avoids
                        // unboxing a null.
                        Boolean done = webService.purchase(GlobalVariables.me.MemberID, 3, purchaseTime, format.format(expiry.getTime()), null, 1, purchase.getSku(), purchase.getToken());
                        // The member is reloaded only after the purchase is recorded, so the new
                        // membership reaches GlobalVariables.me. A failed reload also gives null
                        // and the same failure toast.
                        return Boolean.TRUE.equals(done) ? new WebService().refreshMember(GlobalVariables.me.MemberID) : null;
                    }

                    @Override
                    protected void onPostExecute(WS_Members member) {
                        if (member != null) {
                            GlobalVariables.me = member;
                            showToast("Üyeliğiniz yükseltildi");
                        } else {
                            showToast("Satın alma kaydedilemedi. Lütfen tekrar deneyiniz");
                        }
                    }
                }.execute();
            }
        }, "");
    }

    /**
     * Posts to the UI thread, so the purchase listener and background code can both call it.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MemberActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, the purchase's included, are ignored here.
        if (requestCode == ImageCaptureDialog.REQUEST_CAMERA || requestCode == ImageCaptureDialog.REQUEST_GALLERY) {
            Uri uri = null;
            // A cancelled pick or missing data leaves uri null. It is still passed on so the
            // waiting input gets an answer.
            if (resultCode == RESULT_OK && data != null) {
                uri = data.getData();
                // The camera without an output file sends only a small bitmap, stored here to get a Uri.
                if (uri == null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    // insertImage saves the bitmap to the shared image store titled "foto" and
                    // returns its content Uri as text, or null if saving fails.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), (Bitmap) data.getExtras().get("data"), "foto", null);
                    uri = path != null ? Uri.parse(path) : null;
                }
            }
            onImageChosen(uri);
        }
    }

    /** Hands the chosen image, or null, to the page's waiting file input. */
    public void onImageChosen(Uri uri) {
        // Each callback is answered at most once and then cleared, so a second, late result finds
        // nothing waiting and does nothing.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        }
        if (mUploadMessages != null) {
            // The array form gets null, not an empty array, when no image was chosen.
            mUploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
            mUploadMessages = null;
        }
    }
}
