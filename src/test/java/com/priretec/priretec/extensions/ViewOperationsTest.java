/*
 * Robolectric tests of ViewOperations, which builds, sizes and swaps plain views for an activity.
 * Before each test, a bare Activity is set up and handed to a new ViewOperations. Each test builds
 * views in code, calls one helper, and checks the visibility, alpha, layout params, colours or
 * typeface that the helper set. replaceView and setListViewHeightBasedOnChildren are static and
 * are called without the instance.
 */
package com.priretec.priretec.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.priretec.priretec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewOperationsTest {
    private Activity activity;
    private ViewOperations operations;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so content set later is
        // attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        operations = new ViewOperations(activity);
    }

    private int color(int id) {
        // This is the theme-less getColor, so the colour comes straight from the resource with no
        // theme applied.
        return activity.getResources().getColor(id);
    }

    @Test
    public void swapVisibilityShowsOneViewAndHidesTheOther() {
        View first = new View(activity), second = new View(activity);
        LinearLayout parent = new LinearLayout(activity);
        parent.addView(first);
        parent.addView(second);
        activity.setContentView(parent);
        operations.swapVisibility(first, second, true);
        // Advancing the looper one second lets the fade finish. Afterwards the hidden view is GONE
        // at alpha 0 and the shown one is VISIBLE at alpha 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(0f, first.getAlpha(), 0);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(1f, second.getAlpha(), 0);

        // Passing false reverses the direction, so the first view comes back and the second is
        // hidden.
        operations.swapVisibility(first, second, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
    }

    @Test
    public void replaceViewKeepsTheIndex() {
        LinearLayout parent = new LinearLayout(activity);
        View a = new View(activity), b = new View(activity), c = new View(activity), d = new View(activity);
        parent.addView(a);
        parent.addView(b);
        parent.addView(c);
        // d takes b's index 1 and the child count stays 3, so b is swapped out rather than d being
        // added.
        ViewOperations.replaceView(b, d);
        assertSame(d, parent.getChildAt(1));
        assertEquals(3, parent.getChildCount());
    }

    @Test
    public void sizesFollowTheScreenOrAreSetDirectly() {
        View view = new View(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        // A fraction is taken of the display size and cast down to an int: a 480 px width at 0.5
        // gives 240.
        assertEquals((int) (width * 0.5), operations.setWidthAccordingToScreen(view, 0.5));
        assertEquals((int) (height * 0.25), operations.setHeightAccordingToScreen(view, 0.25));
        // The computed height is also written into the view's layout params.
        assertEquals((int) (height * 0.25), view.getLayoutParams().height);

        // MATCH_PARENT (-1) and a whole value such as 42 are set as given, not treated as
        // fractions.
        operations.setWidthAccordingToScreen(view, ViewGroup.LayoutParams.MATCH_PARENT);
        operations.setHeightAccordingToScreen(view, 42);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(42, view.getLayoutParams().height);
    }

    @Test
    public void aListViewTakesTheHeightOfAllItsRows() {
        ListView list = new ListView(activity);
        list.setLayoutParams(new ViewGroup.LayoutParams(300, 10));
        list.setDividerHeight(2);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 3; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(activity);
                row.setMinimumHeight(100);
                return row;
            }
        });
        ViewOperations.setListViewHeightBasedOnChildren(list);
        // Three rows of 100 px plus two 2 px dividers between them: 300 + 4 = 304.
        assertEquals(304, list.getLayoutParams().height);

        // No rows and a 1 px divider: no height, not MATCH_PARENT (-1).
        list.setDividerHeight(1);
        // An ArrayAdapter with no items gives zero rows.
        list.setAdapter(new ArrayAdapter<String>(activity, 0));
        ViewOperations.setListViewHeightBasedOnChildren(list);
        assertEquals(0, list.getLayoutParams().height);
    }

    @Test
    public void bordersAndTheVideoAreSized() {
        View border = operations.newBorder(0xFF112233, 5);
        // The given height goes into the layout params, and the colour becomes a ColorDrawable
        // background.
        assertEquals(5, border.getLayoutParams().height);
        assertEquals(0xFF112233, ((ColorDrawable) border.getBackground()).getColor());

        float density = activity.getResources().getDisplayMetrics().density;
        View line = operations.newBorder();
        // The default line is 1 dp tall with a 30 dp top margin, each rounded by adding 0.5 before
        // the cast. At density 1.5 this gives a 2 px line and a 45 px margin.
        assertEquals((int) (density + 0.5f), line.getLayoutParams().height);
        assertEquals((int) (30 * density + 0.5f), ((LinearLayout.LayoutParams) line.getLayoutParams()).topMargin);
        assertEquals(color(R.color.lightGray), ((ColorDrawable) line.getBackground()).getColor());

        VideoView video = operations.newVideo("http://localhost/video 1.mp4");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        // The video size and top margin are raw pixels: 640 by 426 with 30 above, independent of
        // density.
        assertEquals(640, params.width);
        assertEquals(426, params.height);
        assertEquals(30, params.topMargin);
    }

    @Test
    public void textsTakeTheirOptionsAndColours() {
        TextView plain = operations.newText("Merhaba", null, null, null);
        assertEquals("Merhaba", plain.getText().toString());
        // Passing null for every option leaves the top margin at 0.
        assertEquals(0, ((LinearLayout.LayoutParams) plain.getLayoutParams()).topMargin);

        // As the asserts show, these arguments give bold text, a 12 px top margin and right
        // gravity.
        TextView red = operations.newRedText("Kırmızı", true, 12, true);
        assertEquals(color(R.color.red), red.getCurrentTextColor());
        assertEquals(Typeface.BOLD, red.getTypeface().getStyle());
        assertEquals(12, ((LinearLayout.LayoutParams) red.getLayoutParams()).topMargin);
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) red.getLayoutParams()).gravity);

        // Each coloured variant takes its text colour from its own colour resource.
        assertEquals(color(R.color.gray), operations.newGrayText("a").getCurrentTextColor());
        assertEquals(color(R.color.blue), operations.newBlueText("a", false).getCurrentTextColor());
        assertEquals(color(R.color.green), operations.newGreenText("a", false, 3).getCurrentTextColor());
    }
}
