/*
 * Drives the real sign-in screen against the test SOAP service. Each test fills the fields, clicks
 * the button and runs the main looper until the task's outcome shows. One test follows a success
 * into the member screen. The other checks that a wrong password leaves the session empty and
 * shows a dialog.
 */
package com.priretec.priretec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.priretec.priretec.AppTestSupport;
import com.priretec.priretec.R;
import com.priretec.priretec.classes.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    @Before
    public void signedOut() {
        // GlobalVariables outlives each test, so a member left by an earlier test is cleared. The
        // failure test asserts that it stays null.
        GlobalVariables.me = null;
    }

    private LoginActivity signIn(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtKullaniciAdi)).setText(user);
        ((EditText) activity.findViewById(R.id.txtSifre)).setText(password);
        // performClick only starts the AsyncTask. Its result arrives as the main looper runs, so
        // callers must wait for it.
        activity.findViewById(R.id.btnGiris).performClick();
        return activity;
    }

    @Test
    public void signingInOpensTheMemberScreenWithTheFirstCard() {
        LoginActivity login = signIn("ayse@example.com", "ayse123");
        // finish is the last step of a successful result, so by the time isFinishing holds the
        // session is already set.
        waitFor(() -> login.isFinishing());

        assertEquals("Ayşe", GlobalVariables.me.Name);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is started by hand, since Robolectric does not launch the next
        // activity itself; MemberActivity then reads the session the sign-in set.
        Activity member = Robolectric.buildActivity(MemberActivity.class, next).setup().get();
        TextView name = member.findViewById(R.id.people_name);
        // The card's name is filled in after setup returns, so the test waits for non-empty text.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Mehmet, 31", name.getText().toString());
        // Checks the drawer text that refreshDrawerNots built from the signed-in member's
        // NewMessageCount.
        assertEquals("2 yeni mesaj", ((TextView) member.findViewById(R.id.drawer_nots)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheErrorDialogAndStays() {
        LoginActivity login = signIn("ayse", "yanlis");
        // The dialog is the only visible outcome of a failed sign-in, so its appearance marks the
        // end of the task.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(GlobalVariables.me);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
