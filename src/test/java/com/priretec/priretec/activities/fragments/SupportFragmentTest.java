/*
 * Robolectric tests of the support contact form. Before each test, a signed-in member screen is
 * opened, its support menu item is clicked and the main looper is drained, so the form is showing.
 * Each test then fills fields and presses send. It checks three things: the dialog text, the
 * message the test service recorded, and what is left in the fields. The sendAndReadDialog helper
 * polls for a dialog rather than reading it at once, because the result dialog may not exist yet
 * when the click returns.
 */
package com.priretec.priretec.activities.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.priretec.priretec.AppTestSupport;
import com.priretec.priretec.R;
import com.priretec.priretec.activities.MemberActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest extends AppTestSupport {
    /**
     * A fresh member screen is built before each test, so every test starts with the form
     * prefilled from the signed-in member.
     */
    private MemberActivity activity;

    @Before
    public void openTheContactForm() {
        // Signing in as this seeded member is what prefills the name and email that the first test
        // asserts.
        activity = openMemberActivity("ayse", "ayse123");
        // Lets the sign-in work finish before the menu is touched.
        waitForTasks();
        activity.findViewById(R.id.menu_support).performClick();
        // Runs the fragment change posted by the click, so the form's views can be found when a
        // test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The generic findViewById casts to EditText, so an id whose view is not an EditText throws
     * ClassCastException here.
     */
    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String sendAndReadDialog() {
        activity.findViewById(R.id.btnGonder).performClick();
        // Polls instead of reading at once, because the dialog can appear after the click has
        // returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An AlertDialog puts its body text in the platform message view, so the text is read from
        // there.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aValidFormIsSentAndTheSuccessDialogShows() {
        assertEquals("Ayşe", field(R.id.txtAd).getText().toString());
        assertEquals("ayse@example.com", field(R.id.txtEposta).getText().toString());
        // The map is a child fragment of the page in the container, not of the activity.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentById(R.id.map) instanceof SupportMapFragment);

        field(R.id.txtMesaj).setText("Merhaba, bir sorum var.");
        assertEquals(activity.getString(R.string.iletisimFormuBasari), sendAndReadDialog());
        // The service stores each message as an array of name, email and message, in that order.
        assertArrayEquals(new String[]{"Ayşe", "ayse@example.com", "Merhaba, bir sorum var."}, service.contactMessages.get(0));
        // A successful send empties the message field.
        assertEquals("", field(R.id.txtMesaj).getText().toString());
    }

    @Test
    public void anInvalidFormIsMarkedAndNotSent() {
        // A name of only a space, an email with nothing after the @ and the untouched empty
        // message must each get an error.
        field(R.id.txtAd).setText(" ");
        field(R.id.txtEposta).setText("ayse@");
        activity.findViewById(R.id.btnGonder).performClick();
        // Waits so that any send started by mistake would show its dialog or recorded message
        // before the asserts run.
        waitForTasks();

        assertNotNull(field(R.id.txtAd).getError());
        assertNotNull(field(R.id.txtEposta).getError());
        assertNotNull(field(R.id.txtMesaj).getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(service.contactMessages.isEmpty());
    }

    @Test
    public void aFailedCallShowsTheErrorDialogAndKeepsTheMessage() {
        // With the service stopped, the send fails and the error dialog is shown.
        service.stop();
        field(R.id.txtMesaj).setText("Merhaba");
        assertEquals("Formunuz iletilirken hata oluştu. Lütfen tekrar deneyiniz", sendAndReadDialog());
        // After a failure the typed message stays, so the member can send again without retyping.
        assertEquals("Merhaba", field(R.id.txtMesaj).getText().toString());
    }
}
