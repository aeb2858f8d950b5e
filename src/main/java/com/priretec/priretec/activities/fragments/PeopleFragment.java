/*
 * Shows one member at a time as a swipeable card, taken from the head of the shared queue
 * GlobalVariables.People, which GetPeopleTask fills in batches from the web service. Dragging the
 * card either opens the profile (a tap), snaps the card back (a short drag) or sends it off screen
 * (a long drag). Sending it off goes through moveToNextPerson, which logs the choice; when its
 * animation ends, getNextPerson dequeues the head into prevPerson for undo and refetches once five
 * or fewer remain. changeVars fills the card from the new head, while two image views hold the
 * current and the next photo, which copyImage moves between. Modals live in a child WebView
 * fragment and are driven by JavaScript calls on GlobalVariables.currentChildFragmentWebView.
 */
package com.priretec.priretec.activities.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.priretec.priretec.R;
import com.priretec.priretec.activities.MemberActivity;
import com.priretec.priretec.classes.DBLayer.WS_Members;
import com.priretec.priretec.classes.GlobalVariables;
import com.priretec.priretec.extensions.ImageOperations.DownloadImageTask;
import com.priretec.priretec.extensions.WebService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class PeopleFragment extends Fragment {

    private View containerView;
    private TextView txtName, txtPlaka, txtUzaklik;
    private ImageView imageView, imageView2;
    private View progress, progressBg, noPeople;
    private View webviewModals, plakaView;
    /**
     * Person shown on the card, set only by changeVars; the touch listener ignores gestures while
     * it is still null.
     */
    private WS_Members currentPerson;
    /**
     * endOfPeople is set once a fetch returns nothing and stops later fetches; firstRun lets
     * changeVars load both photos and hide the loading overlay just once.
     */
    private Boolean endOfPeople = false, firstRun = true;
    private FloatingActionButton fabUndo;

    /**
     * lastX/lastY are the touch-down point; the rest keep the last drag offset, rotation and hint
     * alpha, so release animations start where the finger left the card.
     */
    private float lastX, lastY, lastRotation, lastTranslateX, lastTranslateY, lastAlpha;

    public PeopleFragment() {
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static PeopleFragment newInstance() {
        PeopleFragment fragment = new PeopleFragment();

        GlobalVariables.currentUrl = "peopleFragment";

        return fragment;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJs(Object value) {
        // A null value becomes the text "null" here.
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());

        for (char c : text.toCharArray()) {
            // Each backslash, quote, percent sign or control character becomes a two-digit hex
            // escape, so an apostrophe (0x27) turns into \x27 and cannot end the literal. The
            // percent sign is encoded because the text travels inside a javascript: URL.
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c < 0x20) {
                builder.append(String.format("\\x%02x", (int) c));
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Slides the card in from one card-width to the left back to its resting place over 200 ms;
     * only the drawing is animated, and the view's own translation stays at zero.
     */
    public void moveToPrevPerson() {
        View cardView = containerView.findViewById(R.id.people_card_view);

        float from = -cardView.getWidth(), to = 0.0f;

        Animation translateAnimation = new TranslateAnimation(from, to, 0.0f, 0.0f);
        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(200);

        cardView.startAnimation(translateAnimation);
    }

    // True while the first batch is loading or after the last person left.
    private boolean isQueueEmpty() {
        return GlobalVariables.People == null || GlobalVariables.People.isEmpty();
    }

    /**
     * goToLeft forces a left exit (the no button), isUndoMove discards stale drag values, and
     * isFirstTime lets a right exit open the message modal. The no button passes (true, false,
     * false); a long drag passes (false, false, true).
     */
    public void moveToNextPerson(Boolean goToLeft, Boolean isUndoMove, Boolean isFirstTime) {
        // No card to move without a person.
        if (isQueueEmpty())
            return;

        final View cardView = containerView.findViewById(R.id.people_card_view);
        final View noLayout = containerView.findViewById(R.id.people_no_1);
        final View yesLayout = containerView.findViewById(R.id.people_yes_1);

        // The view's properties are zeroed because the animation itself starts from the drag
        // offset; keeping both would apply the offset twice.
        cardView.setRotation(0.0f);
        cardView.setTranslationX(0.0f);
        cardView.setTranslationY(0.0f);

        // A button press starts from rest instead of from whatever the last drag left behind.
        if (goToLeft || isUndoMove) {
            lastRotation = 0.0f;
            lastTranslateX = 0.0f;
            lastTranslateY = 0.0f;
        }

        // Captured as final for the log task and the modal check below, since the fields can
        // change before those run.
        final Boolean goesLeft = (lastTranslateX < 0 || goToLeft);

        AnimationSet animSet = new AnimationSet(true);
        animSet.setFillAfter(false);
        animSet.setDuration(200);

        // Turns from the drag angle back to upright around the card's centre while it slides out.
        RotateAnimation rotateAnimation = new RotateAnimation(lastRotation, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animSet.addAnimation(rotateAnimation);

        float from, to;

        from = lastTranslateX;

        // Target lies one card-width past the card's edge: with left 40 and width 600 it is -640
        // for a left exit and +640 for a right one, far enough to leave the screen.
        if (lastTranslateX < 0 || goToLeft)
            to = -cardView.getLeft() - cardView.getWidth();
        else
            to = cardView.getLeft() + cardView.getWidth();

        // Y stays at the drop height, so the card leaves horizontally from where it was released.
        Animation translateAnimationX = new TranslateAnimation(from, to, lastTranslateY, lastTranslateY);

        translateAnimationX.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next person's photo, already loaded into imageView2, moves to the main view
                // before getNextPerson starts loading the photo after it into imageView2;
                // reversing the order would show the wrong image.
                copyImage(imageView, imageView2);

                cardView.setTranslationY(0.0f);
                cardView.setTranslationX(0.0f);

                noLayout.setAlpha(0.0f);
                yesLayout.setAlpha(0.0f);

                getNextPerson();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animSet.addAnimation(translateAnimationX);
        cardView.startAnimation(animSet);

        // The head is read now, because the animation-end callback removes it from the queue.
        final WS_Members currentPerson = GlobalVariables.People.get(0);

        // Logs the choice in the background: true for a right exit, false for a left one. The
        // result is not used.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return new WebService().addMemberLog(GlobalVariables.me.MemberID, currentPerson.MemberID, !goesLeft);
            }
        }.execute();

        // Only a dragged right exit opens the message modal here, passing '0'; the yes button
        // passes '1'.
        if (!goesLeft && isFirstTime) {
            webviewModals.setVisibility(View.VISIBLE);

            GlobalVariables.currentChildFragmentWebView.loadUrl("javascript:openMessageSection(" + currentPerson.MemberID + ",'0'" +
                    ",'" + escapeForJs(currentPerson.GetNameWithAge()) + "','" + escapeForJs(currentPerson.ProfileImage) + "');");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlobalVariables.currentPeopleFragment = this;
        containerView = inflater.inflate(R.layout.fragment_people, container, false);

        final View cardViewContainer = containerView.findViewById(R.id.people_card_view_container);

        txtName = containerView.findViewById(R.id.people_name);
        txtPlaka = containerView.findViewById(R.id.people_plaka);
        txtUzaklik = containerView.findViewById(R.id.people_uzaklik);
        imageView = containerView.findViewById(R.id.people_photo);
        imageView2 = containerView.findViewById(R.id.people_photo_2);
        plakaView = containerView.findViewById(R.id.people_plaka_view);
        progress = containerView.findViewById(R.id.progress);
        progressBg = containerView.findViewById(R.id.progress_bg);
        noPeople = containerView.findViewById(R.id.no_people);
        noPeople.setVisibility(View.GONE);

        final View cardView = containerView.findViewById(R.id.people_card_view);
        final FloatingActionButton no = containerView.findViewById(R.id.people_no_1);
        final FloatingActionButton yes = containerView.findViewById(R.id.people_yes_1);

        no.setScaleType(ImageView.ScaleType.FIT_CENTER);
        yes.setScaleType(ImageView.ScaleType.FIT_CENTER);

        webviewModals = containerView.findViewById(R.id.webView_modals);
        webviewModals.setVisibility(View.GONE);

        // Each new view starts with an empty queue and no undo target, so the first GetPeopleTask
        // sends an empty ID list.
        GlobalVariables.People = null;
        GlobalVariables.prevPerson = null;
        new GetPeopleTask().execute();

        containerView.findViewById(R.id.fab_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNextPerson(true, false, false);
            }
        });

        // The yes button leaves the card in place and only opens the message modal.
        containerView.findViewById(R.id.fab_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modal opens only when a child WebView is registered and a person is shown.
                // Otherwise the tap does nothing.
                if (GlobalVariables.currentChildFragmentWebView != null && !isQueueEmpty()) {
                    webviewModals.setVisibility(View.VISIBLE);
                    final WS_Members person = GlobalVariables.People.get(0);

                    GlobalVariables.currentChildFragmentWebView.loadUrl("javascript:openMessageSection(" + person.MemberID + ",'1'" +
                            ",'" + escapeForJs(person.GetNameWithAge()) + "','" + escapeForJs(person.ProfileImage) + "');");
                }
            }
        });

        fabUndo = containerView.findViewById(R.id.fab_undo);
        fabUndo.hide();
        fabUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVariables.currentChildFragmentWebView != null) {
                    // For any MembershipType other than 3, the modal shown by the
                    // #modalSatinAl-green selector appears instead of an undo.
                    if (GlobalVariables.me.MembershipType != 3) {
                        webviewModals.setVisibility(View.VISIBLE);
                        GlobalVariables.currentChildFragmentWebView.loadUrl("javascript:$('#modalSatinAl-green').modal('show');");
                    } else {
                        // The reverse of a swipe: the current photo moves down to the next-card
                        // view, then prevPerson's photo is downloaded into the main view.
                        copyImage(imageView2, imageView);
                        if (GlobalVariables.prevPerson.ProfileImage != null) {
                            new DownloadImageTask(imageView).execute(GlobalVariables.imageHost + GlobalVariables.prevPerson.ProfileImage);
                        }

                        // prevPerson goes back to the head, and clearing it makes changeVars hide
                        // the undo button, so undo goes back one step only.
                        GlobalVariables.People.add(0, GlobalVariables.prevPerson);
                        GlobalVariables.prevPerson = null;

                        changeVars(GlobalVariables.People.get(0));
                        moveToPrevPerson();
                    }
                }
            }
        });

        cardViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returning false lets the event pass on when there is no card to drag.
                if (noPeople.getVisibility() == View.VISIBLE || currentPerson == null)
                    return false;

                // Consuming ACTION_DOWN is needed to receive the MOVE and UP events that follow.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastX = motionEvent.getX();
                    lastY = motionEvent.getY();
                    lastTranslateX = 0.0f;
                    lastTranslateY = 0.0f;
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    float moveX = motionEvent.getX() - lastX;
                    float moveY = motionEvent.getY() - lastY;

                    // 45 degrees per 690 px of horizontal drag: a drag of 345 px tilts the card
                    // 22.5 degrees, and a drag of -345 px tilts it -22.5 degrees.
                    float rotation = 45 * moveX / 690;
                    lastRotation = rotation;
                    lastTranslateX = moveX;
                    lastTranslateY = moveY;

                    cardView.setRotation(rotation);
                    cardView.setTranslationX(moveX);
                    cardView.setTranslationY(moveY);

                    // The hint button fades in with the drag: a 345 px drag gives about 0.55, and
                    // 1.0 is reached near 627 px.
                    lastAlpha = (float) Math.abs((moveX / 690) * 1.1);

                    if (moveX < 0) {
                        no.setAlpha(lastAlpha);
                    } else {
                        yes.setAlpha(lastAlpha);
                    }

                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Movement of 10 px or less on both axes counts as a tap and opens the
                    // profile; the flag tells navigation to come back to this screen.
                    if (Math.abs(lastTranslateX) <= 10 && Math.abs(lastTranslateY) <= 10) {
                        GlobalVariables.goBackToPeopleScene = true;
                        ((MemberActivity) getLifecycleActivity()).goToProfile(currentPerson.MemberID);

                        return true;
                    } else if (Math.abs(lastTranslateX) < 150) {
                        Animation alphaAnimation = new AlphaAnimation(lastAlpha, 0.0f);
                        alphaAnimation.setDuration(300);
                        alphaAnimation.setFillAfter(true);

                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                no.setAlpha(0);
                                yes.setAlpha(0);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // Whichever hint still has alpha is the one the drag lit.
                        if (no.getAlpha() != 0.0f) {
                            no.startAnimation(alphaAnimation);
                        } else {
                            yes.startAnimation(alphaAnimation);
                        }

                        // Same approach as moveToNextPerson: the properties are zeroed, then the
                        // card is animated from the drag values back to rest over 300 ms.
                        cardView.setRotation(0.0f);
                        cardView.setTranslationX(0.0f);
                        cardView.setTranslationY(0.0f);

                        AnimationSet animSet = new AnimationSet(true);
                        animSet.setFillAfter(false);
                        animSet.setDuration(300);

                        RotateAnimation rotateAnimation = new RotateAnimation(lastRotation, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animSet.addAnimation(rotateAnimation);

                        TranslateAnimation translateAnimation = new TranslateAnimation(lastTranslateX, 0.0f, lastTranslateY, 0.0f);
                        animSet.addAnimation(translateAnimation);

                        cardView.startAnimation(animSet);

                        return true;
                    } else {
                        // A drag of 150 px or more sends the card off with isFirstTime set, so a
                        // right exit also opens the message modal.
                        moveToNextPerson(false, false, true);

                        return true;
                    }
                }

                return false;
            }
        });

        // Loads the modal page into the child container; commitAllowingStateLoss does not throw if
        // the activity's state has already been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.webView_modals, WebViewFragment.newInstance("/Mobile/JustModals.aspx?v2=true"))
                .commitAllowingStateLoss();

        return containerView;
    }

    public Boolean GetModalsVisibility() {
        return (webviewModals.getVisibility() == View.VISIBLE);
    }

    /**
     * Posts the change to the UI thread, so it may be called from a background thread.
     */
    public void hideWebView(final Boolean isPurchaseDone) {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webviewModals.setVisibility(View.GONE);
            }
        });

        if (isPurchaseDone) {

        }
    }

    public void showWebView() {
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webviewModals.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Copies the source view's drawable into the target. The source keeps showing it until a new
     * download replaces it.
     */
    private void copyImage(ImageView target, ImageView source) {
        target.setImageDrawable(source.getDrawable());
    }

    /**
     * Runs when the exit animation ends. With one person left, the empty-state overlay is shown
     * before that person is removed.
     */
    private void getNextPerson() {
        if (GlobalVariables.People.size() == 1) {
            progressBg.setVisibility(View.VISIBLE);
            noPeople.setVisibility(View.VISIBLE);
        }

        if (GlobalVariables.People.size() > 0) {
            // The head is kept as prevPerson so undo can restore it.
            GlobalVariables.prevPerson = GlobalVariables.People.get(0);
            GlobalVariables.People.remove(0);

            if (GlobalVariables.People.size() > 0) {
                changeVars(GlobalVariables.People.get(0));
            }
        }

        // With a single person left there is no card beneath, so the second card is hidden.
        if (GlobalVariables.People.size() == 1) {
            View cardView2 = containerView.findViewById(R.id.people_card_view_2);
            cardView2.setVisibility(View.GONE);
        }

        // Loads the photo of the person after the new head into imageView2, which copyImage moves
        // up on the next swipe.
        if (GlobalVariables.People.size() > 1) {
            final WS_Members person = GlobalVariables.People.get(1);

            if (person.ProfileImage != null) {
                new DownloadImageTask(imageView2).execute(GlobalVariables.imageHost + person.ProfileImage);
            }
        }

        // Refetches when five or fewer remain, unless an earlier fetch came back empty.
        if (GlobalVariables.People.size() <= 5 && !endOfPeople) {
            new GetPeopleTask().execute();
        }
    }

    /**
     * Sends the IDs already queued, plus the location if one is known, and appends the returned
     * batch.
     */
    public class GetPeopleTask extends AsyncTask<String, Void, ArrayList<WS_Members>> {
        private String currentList;

        // The IDs are read on the UI thread, which is the one that changes the queue.
        @Override
        protected void onPreExecute() {
            currentList = GetCurrentList();
        }

        @Override
        protected ArrayList<WS_Members> doInBackground(String... strings) {
            WebService ws = new WebService();

            if (GlobalVariables.currentLocation == null) {
                // Without a known location, the coordinates are passed as null.
                return ws.GetPeople(GlobalVariables.me.MemberID, null, null, currentList);
            } else {
                return ws.GetPeople(GlobalVariables.me.MemberID, GlobalVariables.currentLocation.getLatitude(), GlobalVariables.currentLocation.getLongitude(), currentList);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<WS_Members> people) {
            // A null or empty batch sets endOfPeople, which stops getNextPerson from requesting
            // more. The empty state shows only when no one is queued; otherwise getNextPerson
            // shows it when the last card leaves.
            if (people != null && people.size() > 0) {
                if (GlobalVariables.People != null) {
                    GlobalVariables.People.addAll(people);
                } else {
                    // With no queue yet, the returned list itself becomes the queue.
                    GlobalVariables.People = people;
                }

                // The card is updated only while the fragment is attached, because changeVars
                // posts through the activity.
                if (getLifecycleActivity() != null) {
                    changeVars(GlobalVariables.People.get(0));
                }

                if (GlobalVariables.People.size() == 1) {
                    View cardView2 = containerView.findViewById(R.id.people_card_view_2);
                    cardView2.setVisibility(View.GONE);
                }
            } else {
                if (isQueueEmpty()) {
                    progressBg.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    noPeople.setVisibility(View.VISIBLE);
                }

                endOfPeople = true;
            }
        }
    }

    /**
     * Sets currentPerson at once and posts the view updates to the UI thread, so it works from any
     * thread.
     */
    public void changeVars(WS_Members person) {
        currentPerson = person;

        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GlobalVariables.prevPerson == null) {
                    // The undo button shows only while a previous person is stored.
                    fabUndo.hide();
                } else {
                    fabUndo.show();
                }

                // The plate view is hidden only when SettingsNot is exactly true; null and false
                // both show it.
                if (person.SettingsNot == null || person.SettingsNot != true) {
                    plakaView.setAlpha(1.0f);
                } else {
                    plakaView.setAlpha(0.0f);
                }

                txtName.setText(person.GetNameWithAge());
                txtPlaka.setText(person.Plaka);

                // A distance of 0 shows fixed text; otherwise two decimals in the default locale
                // are shown, e.g. 3.456 becomes "3.46 km. uzaklıkta".
                if (person.Distance == 0)
                    txtUzaklik.setText("0.6 km. uzaklıkta");
                else
                    txtUzaklik.setText(String.format("%.2f", person.Distance) + " km. uzaklıkta");

                // Images load here only on the first call. After that, getNextPerson and
                // copyImage keep them current.
                if (firstRun) {
                    firstRun = false;

                    if (person.ProfileImage != null) {
                        new DownloadImageTask(imageView).execute(GlobalVariables.imageHost + person.ProfileImage);
                    }

                    if (GlobalVariables.People.size() > 1) {
                        final WS_Members person2 = GlobalVariables.People.get(1);

                        if (person2.ProfileImage != null) {
                            new DownloadImageTask(imageView2).execute(GlobalVariables.imageHost + person2.ProfileImage);
                        }
                    }

                    progressBg.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    noPeople.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Joins the queued member IDs in order with commas, e.g. 12, 7, 30 gives "12,7,30"; a null or
     * empty queue gives an empty string.
     */
    public String GetCurrentList() {
        String currentList = "";

        if (GlobalVariables.People == null || GlobalVariables.People.size() <= 0)
            return currentList;

        for (WS_Members member : GlobalVariables.People) {
            if (currentList != "")
                currentList += ",";

            currentList += member.MemberID;
        }

        return currentList;
    }
}
