/*
 * An EditText that loads its typeface from app assets under fonts/. The font name comes either
 * from the customfont attribute of the GallaZaEditText styleable when the view is inflated, or from
 * setCustomFont at runtime, and the explicit name wins. Loading errors are printed, and the view
 * keeps its current typeface.
 */
package com.gallaza.gallazaSdk.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.gallazaSdk.R;

/**
 * EditText wrapper, where custom font can be set
 */
public class GallaZaEditText extends AppCompatEditText {

    /**
     * Empty constructor
     *
     * @param context Android context
     */
    public GallaZaEditText(Context context) {
        // A view created in code reads no attributes, so it keeps the default typeface until
        // setCustomFont is called.
        super(context);
    }

    /**
     * Default constructor
     *
     * @param context Android context
     * @param attrs   attributes
     */
    public GallaZaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs, null);
    }

    /**
     * Default constructor
     *
     * @param context      Android context
     * @param attrs        attributes
     * @param defStyleAttr style attributes
     */
    public GallaZaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs, null);
    }

    /**
     * Apply custom font
     *
     * @param context  Android context
     * @param attrs    attributes
     * @param fontName font name
     */
    private void applyCustomFont(Context context, AttributeSet attrs, String fontName) {
        try {
            // Always read, but used only when fontName is null.
            String customFont = getCustomFont(context, attrs);

            //Set FontType
            if (fontName != null)
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
            else if (customFont != null)
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont));

        } catch (Exception e) {
            // A missing asset or a bad name ends up here. It is printed, and the previous typeface
            // stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Get custom font name
     *
     * @param context Android context
     * @param attrs   attributes
     * @return font name
     */
    private String getCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Reads from the layout with no default style, so the constructor's defStyleAttr is
            // not passed on. For example, customfont="x.ttf" resolves to the asset fonts/x.ttf.
            a = context.obtainStyledAttributes(attrs, R.styleable.GallaZaEditText, 0, 0);
            return a.getString(R.styleable.GallaZaEditText_customfont);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling happens in finally, after the value has been read, so it runs on every
            // path.
            if (a != null)
                a.recycle();
        }

        return null;
    }

    /**
     * Set custom font
     *
     * @param context  Android context
     * @param fontName font name
     */
    public void setCustomFont(Context context, String fontName) {
        // Passes null attrs, so no layout attributes are supplied and fontName decides the
        // typeface whenever it is non-null.
        applyCustomFont(context, null, fontName);
    }

}
