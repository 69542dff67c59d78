/*
 * A button that loads its typeface from app assets under fonts/ and can underline its text. Both
 * settings come from XML attributes when the button is inflated, or from setCustomFont at runtime.
 * The two- and three-argument constructors read the customfont and underline attributes of the
 * GallaZaButton styleable, and an explicit font name or underline argument takes precedence over
 * them. Errors are printed and leave the default appearance.
 */
package com.gallaza.gallazaSdk.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.gallazaSdk.R;

/**
 * Class used to show custom button UI
 */
public class GallaZaButton extends AppCompatButton {

    /**
     * Constructor
     *
     * @param context Android context
     */
    public GallaZaButton(Context context) {
        // A button created in code performs no attribute lookup, so its font stays the default
        // until setCustomFont is called.
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Android context
     * @param attrs   attributes
     */
    public GallaZaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs, null, null);
    }

    /**
     * Constructor
     *
     * @param context      Android context
     * @param attrs        attributes
     * @param defStyleAttr style attributes
     */
    public GallaZaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context, attrs, null, null);
    }

    /**
     * Apply custom font
     *
     * @param context  Android context
     * @param attrs    attributes
     * @param fontName font name
     * @param hasLine  underline
     */
    private void applyCustomFont(Context context, AttributeSet attrs, String fontName, Boolean hasLine) {
        // Font and underline share one try block. If the font asset can't be loaded,
        // createFromAsset throws and the underline step is skipped as well.
        try {
            // Read even when fontName is given, because the XML value is the fallback used only
            // when fontName is null.
            String customFont = getCustomFont(context, attrs);

            //Set FontType
            if (fontName != null)
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
            else if (customFont != null)
                setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont));

            //Set Underline
            if (hasLine != null)
                setPaintFlags(hasLine ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            else if (hasUnderline(context, attrs))
                setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        } catch (Exception e) {
            // Any exception is only printed; the button keeps the typeface and paint flags it
            // already had.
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
            // Read with no default style, so the defStyleAttr passed to the constructor is not
            // forwarded. For example, customfont="x.ttf" returns "x.ttf", which is then loaded
            // from fonts/x.ttf.
            a = context.obtainStyledAttributes(attrs, R.styleable.GallaZaButton, 0, 0);
            return a.getString(R.styleable.GallaZaButton_customfont);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the return value has been read, so the TypedArray is recycled on both the
            // normal and the exception path.
            if (a != null)
                a.recycle();
        }

        return null;
    }

    /**
     * Get if underline is necessary
     *
     * @param context Android context
     * @param attrs   attributes
     * @return does the text need to be underlined
     */
    private boolean hasUnderline(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.GallaZaButton, 0, 0);
            // Returns false when the attribute is not set.
            return a.getBoolean(R.styleable.GallaZaButton_underline, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (a != null)
                a.recycle();
        }

        return false;
    }

    /**
     * Set custom text font
     *
     * @param context  Android context
     * @param fontName font name
     * @param hasLine  underline
     */
    public void setCustomFont(Context context, String fontName, Boolean hasLine) {
        // Passes null attrs, so no layout attributes are supplied. Boolean.TRUE adds the underline,
        // Boolean.FALSE removes it, and null changes nothing.
        applyCustomFont(context, null, fontName, hasLine);
    }

}
