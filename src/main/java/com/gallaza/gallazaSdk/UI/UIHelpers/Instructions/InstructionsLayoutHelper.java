/*
 * Sizes the instruction ViewPager as a square based on the screen width and caps both text views
 * at that width, using smaller fonts on short screens.
 */
package com.gallaza.gallazaSdk.UI.UIHelpers.Instructions;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Objects;

public class InstructionsLayoutHelper {
    public void resizeInstructionViews(Context context, TextView contentTextView, TextView titleTextView, ViewPager viewPager) {
        // The context must be an Activity, because it is cast to one to read the display metrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) Objects.requireNonNull(context)).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        double size;

        // Heights are compared in raw pixels. A 720x800 screen gets 12 and 14 sp text and a 540 px
        // square, while a 1080x1920 screen keeps its fonts and gets 864 px.
        if (displayMetrics.heightPixels <= 900) {
            // smaller title and content font and container on small screens
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            size = displayMetrics.widthPixels * 0.75;
        } else {
            size = displayMetrics.widthPixels * 0.8;
        }

        //set container layout width and height
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewPager.getLayoutParams();
        // The ViewPager's parent must be a ConstraintLayout, since the cast above throws
        // ClassCastException otherwise. Width and height get the same rounded size, which makes
        // the container square.
        layoutParams.height = (int) Math.round(size);
        layoutParams.width = (int) Math.round(size);

        viewPager.setLayoutParams(layoutParams);

        contentTextView.setMaxWidth((int) Math.round(size));
        titleTextView.setMaxWidth((int) Math.round(size));
    }
}
