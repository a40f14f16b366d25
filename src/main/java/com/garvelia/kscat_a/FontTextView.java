/*
 * Text view that draws with the KoPubDotumMedium font loaded from the app's assets, creating a new
 * Typeface on each construction.
 */
package com.garvelia.kscat_a;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KoPubDotumMedium.ttf");

        setTypeface(typeface);
        setTextSize(20);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KoPubDotumMedium.ttf");

        setTypeface(typeface);
        // Set after super, so it replaces any text size from layout attributes; like the 20 above,
        // it is in sp.
        setTextSize(14);
    }

}
