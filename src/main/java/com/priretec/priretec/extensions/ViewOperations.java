/*
 * Builds and adjusts Android views in code: it swaps which of two views is shown, replaces a view
 * in its parent, sizes views in pixels or as a fraction of the screen, grows a ListView to fit its
 * rows, and creates divider lines, a video player and styled text views. Instance methods read
 * resources and display metrics through the Context given to the constructor, so that Context must
 * stay valid while they are used; replaceView and setListViewHeightBasedOnChildren are static and
 * need none. Every colored text factory delegates to newText for layout, boldness and alignment,
 * and then only sets the text color from a color resource.
 */
package com.priretec.priretec.extensions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.priretec.priretec.R;

public class ViewOperations{
    /**
     * Used for resources and display metrics, and as the context of every view created here.
     */
    private Context context;
    private LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

    public ViewOperations(Context context){
        this.context = context;
    }

    /**
     * Shows exactly one of two views: v2 when show2ndView is true, otherwise v1. The flag is
     * unboxed, so it must not be null.
     */
    public void swapVisibility(final View v1, final View v2, final Boolean show2ndView){
        final boolean isSecondVisible = show2ndView;

        // From API 13 the change is also animated: each view's alpha moves to 1 or 0 over the
        // platform's short animation time, and its visibility is set both before the animation
        // starts and again when it ends.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            int shortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

            v1.setVisibility(isSecondVisible ? View.GONE : View.VISIBLE);
            v1.animate().setDuration(shortAnimationDuration).alpha(isSecondVisible ? 0f : 1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v1.setVisibility(isSecondVisible ? View.GONE : View.VISIBLE);
                }
            });

            v2.setVisibility(isSecondVisible ? View.VISIBLE : View.GONE);
            v2.animate().setDuration(shortAnimationDuration).alpha(isSecondVisible ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v2.setVisibility(isSecondVisible ? View.VISIBLE : View.GONE);
                }
            });
        }
        else{
            // On older versions the visibility changes at once, without any fading.
            v1.setVisibility(isSecondVisible ? View.GONE : View.VISIBLE);
            v2.setVisibility(isSecondVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts newView at the child index currentView had, so the siblings keep their order; if
     * currentView has no parent, nothing changes. newView must not already have a parent, as
     * addView requires.
     */
    public static void replaceView(View currentView, View newView)
    {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if(parent == null) {
            return;
        }
        final int index = parent.indexOfChild(currentView);
        parent.removeView(currentView);
        parent.addView(newView, index);
    }

    /**
     * Sets the width to the screen width times widthMultiplier and returns the pixels used. The
     * product is truncated, so on a 1080 px wide screen 0.333 gives 359.64 and then 359. The view
     * must already have layout params.
     */
    public int setWidthAccordingToScreen(View view, Double widthMultiplier){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = view.getLayoutParams();
        Double width = metrics.widthPixels * widthMultiplier;
        params.width = width.intValue();
        view.setLayoutParams(params);

        return params.width;
    }

    /**
     * Same as the width version but for height: on a 1920 px tall screen 0.25 gives 480. The view
     * must already have layout params.
     */
    public int setHeightAccordingToScreen(View view, Double heightMultiplier){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = view.getLayoutParams();
        Double height = metrics.heightPixels * heightMultiplier;
        params.height = height.intValue();
        view.setLayoutParams(params);

        return params.height;
    }

    /**
     * Sets an exact pixel width without reading the screen size; it differs from the multiplier
     * version only by the parameter type.
     */
    public void setWidthAccordingToScreen(View view, int width){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Sets an exact pixel height without reading the screen size.
     */
    public void setHeightAccordingToScreen(View view, int height){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Sizes the list to the height of all its rows so it does not scroll itself. Each row is
     * measured at most as wide as the list, and the row heights are summed. For example, 3 rows of
     * 100 px with a 2 px divider give 300 + 2 * 2 = 304, and no rows give 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Rows are measured at most as wide as the list is now; before the list has been laid out
        // its width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        View listItemLayout = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous row back as convertView lets the adapter reuse one view for
            // every row, since the rows are only measured and never kept.
            listItemLayout = listAdapter.getView(i, listItemLayout, listView);
            // Only the first row gets explicit layout params of the list's width; later rows keep
            // what the adapter returns, which is the same view again when the adapter reuses it.
            if(i==0){
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(View.MeasureSpec.getSize(desiredWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                listItemLayout.setLayoutParams(params);
            }
            // An UNSPECIFIED height lets each row report its full natural height.
            listItemLayout.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItemLayout.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        // Asks for a new layout pass so the new height is applied.
        listView.requestLayout();
    }

    /**
     * Makes a full-width line in the given color; height is in pixels.
     */
    public View newBorder(int color, int height){
        View view = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        view.setBackgroundColor(color);
        view.setLayoutParams(lp);
        return view;
    }

    public View newBorder(){
        View view = new View(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float logicalDensity = metrics.density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the thickness
        // is 2.0, giving 2, and the margin is 45.5, giving 45.
        float dp = 1.0f * logicalDensity + 0.5f;
        float top = 30*logicalDensity + 0.5f;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)dp);
        lp.topMargin = (int)top;

        view.setBackgroundColor(context.getResources().getColor(R.color.lightGray));
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Creates a centered video view of a fixed 640 by 426 pixels with a 30 pixel top margin;
     * FrameLayout params suit a FrameLayout parent. Playback is not started here.
     */
    public VideoView newVideo(String source){
        final VideoView newVideo = new VideoView(this.context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(640,426);
        params.topMargin = 30;
        params.gravity = Gravity.CENTER;

        newVideo.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        newVideo.setLayoutParams(params);

        // On a playback error the video hides itself; returning true marks the error as handled,
        // so VideoView shows no error dialog of its own.
        newVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                newVideo.setVisibility(View.GONE);
                return true;
            }
        });

        // Spaces in the path are encoded, so "a b.mp4" becomes "a%20b.mp4".
        newVideo.setVideoPath(source.replace(" ", "%20"));
        // The white background covers the view until the video is prepared, then becomes
        // transparent so the frames show.
        newVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                newVideo.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        });

        // Attaches playback controls anchored to the video view.
        MediaController mc = new MediaController(this.context);
        mc.setAnchorView(newVideo);
        newVideo.setMediaController(mc);

        mc.clearFocus();
        newVideo.clearFocus();

        return newVideo;
    }

    /**
     * Makes a full-width text view. Each null flag counts as false, and a null or non-positive
     * topMargin leaves the margin at 0. Right alignment sets both the layout gravity and the
     * gravity of the text inside the view.
     */
    public TextView newText(String text, Boolean bold, Integer topMargin, Boolean rightAligned){
        TextView view = new TextView(context);
        view.setText(text);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if(topMargin != null && topMargin > 0)
            lp.topMargin = topMargin;

        if(rightAligned != null && rightAligned){
            lp.gravity = Gravity.RIGHT;
            view.setGravity(Gravity.RIGHT);
        }

        view.setLayoutParams(lp);

        if(bold != null && bold){
            // A null typeface with BOLD gives the default font family in bold.
            view.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }

    /**
     * Each newGrayText overload fills the omitted arguments with false or null, then sets the gray
     * color resource.
     */
    public TextView newGrayText(String text){
        TextView view = newText(text, false, null, null);
        view.setTextColor(context.getResources().getColor(R.color.gray));
        return view;
    }

    public TextView newGrayText(String text, Boolean bold){
        TextView view = newText(text, bold, null, null);
        view.setTextColor(context.getResources().getColor(R.color.gray));
        return view;
    }

    public TextView newGrayText(String text, Boolean bold, Integer topMargin){
        TextView view = newText(text, bold, topMargin, null);
        view.setTextColor(context.getResources().getColor(R.color.gray));
        return view;
    }

    public TextView newGrayText(String text, Boolean bold, Integer topMargin, Boolean rightAligned){
        TextView view = newText(text, bold, topMargin, rightAligned);
        view.setTextColor(context.getResources().getColor(R.color.gray));
        return view;
    }

    /**
     * Same pattern as the gray factories, with the blue color resource.
     */
    public TextView newBlueText(String text){
        TextView view = newText(text, false, null, null);
        view.setTextColor(context.getResources().getColor(R.color.blue));
        return view;
    }

    public TextView newBlueText(String text, Boolean bold){
        TextView view = newText(text, bold, null, null);
        view.setTextColor(context.getResources().getColor(R.color.blue));
        return view;
    }

    public TextView newBlueText(String text, Boolean bold, Integer topMargin){
        TextView view = newText(text, bold, topMargin, null);
        view.setTextColor(context.getResources().getColor(R.color.blue));
        return view;
    }

    public TextView newBlueText(String text, Boolean bold, Integer topMargin, Boolean rightAligned){
        TextView view = newText(text, bold, topMargin, rightAligned);
        view.setTextColor(context.getResources().getColor(R.color.blue));
        return view;
    }


    /**
     * Same pattern as the gray factories, with the red color resource.
     */
    public TextView newRedText(String text){
        TextView view = newText(text, false, null, null);
        view.setTextColor(context.getResources().getColor(R.color.red));
        return view;
    }

    public TextView newRedText(String text, Boolean bold){
        TextView view = newText(text, bold, null, null);
        view.setTextColor(context.getResources().getColor(R.color.red));
        return view;
    }

    public TextView newRedText(String text, Boolean bold, Integer topMargin){
        TextView view = newText(text, bold, topMargin, null);
        view.setTextColor(context.getResources().getColor(R.color.red));
        return view;
    }

    public TextView newRedText(String text, Boolean bold, Integer topMargin, Boolean rightAligned){
        TextView view = newText(text, bold, topMargin, rightAligned);
        view.setTextColor(context.getResources().getColor(R.color.red));
        return view;
    }

    /**
     * Same pattern as the gray factories, with the green color resource.
     */
    public TextView newGreenText(String text){
        TextView view = newText(text, false, null, null);
        view.setTextColor(context.getResources().getColor(R.color.green));
        return view;
    }

    public TextView newGreenText(String text, Boolean bold){
        TextView view = newText(text, bold, null, null);
        view.setTextColor(context.getResources().getColor(R.color.green));
        return view;
    }

    public TextView newGreenText(String text, Boolean bold, Integer topMargin){
        TextView view = newText(text, bold, topMargin, null);
        view.setTextColor(context.getResources().getColor(R.color.green));
        return view;
    }

    /**
     * The four-argument form passes every option straight through to newText.
     */
    public TextView newGreenText(String text, Boolean bold, Integer topMargin, Boolean rightAligned){
        TextView view = newText(text, bold, topMargin, rightAligned);
        view.setTextColor(context.getResources().getColor(R.color.green));
        return view;
    }
}
