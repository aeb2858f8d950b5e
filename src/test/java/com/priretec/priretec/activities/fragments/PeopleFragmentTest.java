/*
 * Exercises the people screen inside a real MemberActivity. Each test signs in through the test
 * service and waits for the first card. It then presses buttons, drags the card or calls the page
 * bridge. It checks the card text, the last URL loaded into the modal web view and the entries the
 * service logs. Each entry holds the acting member's id, the other person's id, and "true" for a
 * like or "false" for a pass.
 */
package com.priretec.priretec.activities.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priretec.priretec.AppTestSupport;
import com.priretec.priretec.R;
import com.priretec.priretec.activities.MemberActivity;
import com.priretec.priretec.classes.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragmentTest extends AppTestSupport {
    private MemberActivity activity;

    private void open(String user, String password) {
        activity = openMemberActivity(user, password);
        // The card is filled only after the activity's setup, so the test waits for the name.
        waitFor(() -> name().length() > 0);
    }

    private String name() {
        return ((TextView) activity.findViewById(R.id.people_name)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String modalUrl() {
        // The last URL loaded into the modal web view shows which script the screen ran in it.
        return shadowOf(GlobalVariables.currentChildFragmentWebView).getLastLoadedUrl();
    }

    /** A finger put down on the card, moved by dx, dy and lifted; then the card's animation runs out. */
    private void drag(float dx, float dy) {
        View card = view(R.id.people_card_view_container);
        long now = SystemClock.uptimeMillis();
        // Every event has the same timestamp and starts at (300, 300). The move is skipped when
        // there is no offset, so drag(0, 0) is a plain down and up.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        if (dx != 0 || dy != 0)
            card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
        settle();
    }

    private void settle() {
        // idleFor moves Robolectric's clock forward 500 ms and runs the posted and delayed work
        // due in that time. waitForTasks then drains the AsyncTasks that this work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitForTasks();
    }

    private void waitForLogs(int count) {
        // Waits for the exact count. A count that never arrives makes waitFor fail after ten
        // seconds.
        waitFor(() -> service.logs.size() == count);
    }

    @Test
    public void theFirstCardShowsThePersonAndBothPhotos() {
        open("ayse", "ayse123");

        assertEquals("Mehmet, 31", name());
        assertEquals("06 DEF 34", ((TextView) view(R.id.people_plaka)).getText().toString());
        // Formatting the expected value with the same default-locale String.format keeps the check
        // independent of the decimal separator; 0.7733 becomes two decimals.
        assertEquals(String.format("%.2f", 0.7733) + " km. uzaklıkta", ((TextView) view(R.id.people_uzaklik)).getText().toString());
        // An alpha of 1 means this person's plate is shown.
        assertEquals(1.0f, view(R.id.people_plaka_view).getAlpha(), 0);
        // Both photos load in the background, so the test waits for their drawables instead of
        // asserting them at once.
        waitFor(() -> ((ImageView) view(R.id.people_photo)).getDrawable() != null && ((ImageView) view(R.id.people_photo_2)).getDrawable() != null);
        assertEquals(View.GONE, view(R.id.no_people).getVisibility());
    }

    @Test
    public void passingByButtonLogsItShowsTheNextPersonAndTheUndoButton() {
        open("ayse", "ayse123");
        view(R.id.fab_no).performClick();
        settle();

        waitForLogs(1);
        // Member 1 passed person 2, so the entry ends with false.
        assertArrayEquals(new String[]{"1", "2", "false"}, service.logs.get(0));
        assertEquals("Zeynep, 26", name());
        // Zeynep's plate is hidden by her SettingsNot.
        assertEquals(0.0f, view(R.id.people_plaka_view).getAlpha(), 0);
        assertEquals(View.VISIBLE, view(R.id.fab_undo).getVisibility());
    }

    @Test
    public void aDragLeftPassesAndADragRightLikesAndOpensTheMessageModal() {
        open("ayse", "ayse123");
        // A 200 px drag to the left counts as a pass, unlike the 100 px drag that springs back in
        // aShortDragSpringsBackAndLogsNothing.
        drag(-200, 0);
        waitForLogs(1);
        assertEquals("false", service.logs.get(0)[2]);
        assertEquals("Zeynep, 26", name());

        drag(200, 0);
        waitForLogs(2);
        assertArrayEquals(new String[]{"1", "3", "true"}, service.logs.get(1));
        assertEquals(View.VISIBLE, view(R.id.webView_modals).getVisibility());
        // The like opens the message section for person 3 with the card's name and picture path.
        // The second argument is '0' here, where the yes button sends '1'.
        assertEquals("javascript:openMessageSection(3,'0','Zeynep, 26','/Images/3.png');", modalUrl());
        // The card moves on to the next person while the modal is still open.
        assertEquals("Ali, 35", name());
    }

    @Test
    public void yesOpensTheModalAndTheSentMessageMovesTheCardOn() {
        open("ayse", "ayse123");
        view(R.id.fab_yes).performClick();
        assertEquals(View.VISIBLE, view(R.id.webView_modals).getVisibility());
        assertEquals("javascript:openMessageSection(2,'1','Mehmet, 31','/Images/2.png');", modalUrl());

        // Acts as the modal page calling gotoNextPerson. The like is checked only after this call
        // moves the card on.
        bridge(GlobalVariables.currentChildFragmentWebView, "https://m.sample-app.example/Mobile/JustModals.aspx?v2=true").gotoNextPerson();
        settle();
        waitForLogs(1);
        assertEquals("true", service.logs.get(0)[2]);
        assertEquals("Zeynep, 26", name());
    }

    @Test
    public void aTapOpensTheProfileAndBackReturnsToThePeopleScreen() {
        open("ayse", "ayse123");
        drag(5, 5);

        // The token is appended to the profile URL after a double ampersand. people_name is gone
        // because the profile screen replaced the people screen in the container.
        assertEquals("https://m.sample-app.example/Mobile/Profile.aspx?id=2&&access_token=token-ayse", shadowOf(GlobalVariables.currentFragmentWebView).getLastLoadedUrl());
        assertTrue(view(R.id.people_name) == null);

        // Back leads to a newly built people screen here rather than leaving, which MemberActivity
        // does when goBackToPeopleScene is set. The name fills in again asynchronously.
        activity.onBackPressed();
        waitFor(() -> view(R.id.people_name) != null && name().length() > 0);
        assertEquals("Mehmet, 31", name());
    }

    @Test
    public void backWhileTheModalIsOpenClosesIt() {
        open("ayse", "ayse123");
        view(R.id.fab_yes).performClick();

        // With the people screen visible and its modal open, back takes the second branch of
        // MemberActivity.onBackPressed and hides the modal instead of leaving.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, view(R.id.webView_modals).getVisibility());
        assertNotNull(view(R.id.people_name));
    }

    @Test
    public void aShortDragSpringsBackAndLogsNothing() {
        open("ayse", "ayse123");
        // 100 px is short of a pass or like: the card returns to a translation of 0, the list
        // still holds three people, and nothing is logged.
        drag(100, 0);

        assertEquals("Mehmet, 31", name());
        assertEquals(0.0f, view(R.id.people_card_view).getTranslationX(), 0);
        assertEquals(3, GlobalVariables.People.size());
        assertTrue(service.logs.isEmpty());
    }

    @Test
    public void batchesAreFetchedUntilOneComesBackEmptyThenTheEmptyStateShows() {
        open("ayse", "ayse123");
        // Seven people, fetched in more than one batch; each pass must bring up the next name in
        // this order.
        String[] expected = {"Mehmet, 31", "Zeynep, 26", "Ali, 35", "Elif, 24", "Can, 29", "D'Artagnan Deniz, 33", "Selin, 27"};
        for (int i = 0; i < expected.length; i++) {
            // An empty batch while people are still queued leaves them reachable.
            assertEquals(View.GONE, view(R.id.no_people).getVisibility());
            assertEquals(expected[i], name());
            view(R.id.fab_no).performClick();
            settle();
            waitForLogs(i + 1);
        }
        // After the seventh pass the list is empty and the empty-state view is shown.
        assertEquals(View.VISIBLE, view(R.id.no_people).getVisibility());
        assertTrue(GlobalVariables.People.isEmpty());

        // With no one left, the buttons do nothing.
        view(R.id.fab_no).performClick();
        view(R.id.fab_yes).performClick();
        settle();
        // The log count stays at seven, so the extra presses sent nothing and opened no modal.
        assertEquals(expected.length, service.logs.size());
        assertEquals(View.GONE, view(R.id.webView_modals).getVisibility());
    }

    @Test
    public void undoGivesAPaidMemberThePreviousPersonOnce() {
        open("mehmet", "mehmet123");
        String first = name();
        view(R.id.fab_no).performClick();
        settle();

        // For a paid member, undo brings back the passed person and hides the button, so a pass
        // can be undone once.
        view(R.id.fab_undo).performClick();
        settle();
        assertEquals(first, name());
        assertEquals(View.GONE, view(R.id.fab_undo).getVisibility());
    }

    @Test
    public void undoOffersOtherMembersThePurchase() {
        open("ayse", "ayse123");
        view(R.id.fab_no).performClick();
        settle();

        // For a member who has not paid, undo keeps the current card and opens the purchase modal
        // instead.
        view(R.id.fab_undo).performClick();
        assertEquals("Zeynep, 26", name());
        assertEquals(View.VISIBLE, view(R.id.webView_modals).getVisibility());
        assertEquals("javascript:$('#modalSatinAl-green').modal('show');", modalUrl());
    }

    @Test
    public void anApostropheInANameIsEscapedAndSeenPeopleAreNotSentAgain() {
        // Member 6 is logged as having seen people 1 to 5 before signing in, so the first card is
        // person 7.
        for (long other = 1; other <= 5; other++) service.logs.add(new String[]{"6", String.valueOf(other), "false"});
        open("can", "can123");

        assertEquals("D'Artagnan Deniz, 33", name());
        // GetCurrentList joins the queued ids with commas; the people already seen are absent.
        assertEquals("7,8", GlobalVariables.currentPeopleFragment.GetCurrentList());
        drag(200, 0);
        // The apostrophe reaches the script as \x27, so it cannot end the quoted JavaScript string
        // early.
        assertEquals("javascript:openMessageSection(7,'0','D\\x27Artagnan Deniz, 33','/Images/7.png');", modalUrl());
    }
}
