/*
 * A TextView that loads its typeface from app assets under fonts/ and can underline its text. Both
 * settings come from the customfont and underline attributes of the GallaZaTextView styleable when
 * the view is inflated, or from setCustomFont at runtime, where explicit arguments take
 * precedence. Attribute reads recycle their TypedArray, and all errors are printed and leave the
 * current look unchanged.
 */
package com.gallaza.gallazaSdk.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.gallazaSdk.R;

/**
 * TextView wrapper, where custom font can be set
 */
public class GallaZaTextView extends AppCompatTextView {

    /**
     * Empty constructor
     *
     * @param context Android context
     */
    public GallaZaTextView(Context context) {
        // A view created in code reads no attributes, so its font and underline stay at their
        // defaults until setCustomFont is called.
        super(context);
    }

    /**
     * Default constructor
     *
     * @param context Android context
     * @param attrs   attributes
     */
    public GallaZaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs, null, null);
    }

    /**
     * Default constructor
     *
     * @param context      Android context
     * @param attrs        attributes
     * @param defStyleAttr style attributes
     */
    public GallaZaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Font and underline run in one try block. If createFromAsset throws for a missing asset,
        // the underline step is skipped as well.
        try {
            // Read even when fontName is supplied; it is used only as the fallback when fontName
            // is null.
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
            // Only printed; the view keeps the typeface and paint flags it had before.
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
            // Reads with no default style, so the constructor's defStyleAttr is not forwarded. For
            // example, customfont="x.ttf" makes the view load fonts/x.ttf.
            a = context.obtainStyledAttributes(attrs, R.styleable.GallaZaTextView, 0, 0);
            return a.getString(R.styleable.GallaZaTextView_customfont);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the returned value has been read, so the TypedArray is recycled on every
            // path.
            if (a != null)
                a.recycle();
        }

        return null;
    }

    /**
     * Check if underline is set
     * @param context Android context
     * @param attrs attributes
     * @return does the text need to be underlined
     */
    private boolean hasUnderline(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.GallaZaTextView, 0, 0);
            // Returns false when the attribute is absent.
            return a.getBoolean(R.styleable.GallaZaTextView_underline, false);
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
     * @param context Android context
     * @param fontName font name
     * @param hasLine underline
     */
    public void setCustomFont(Context context, String fontName, Boolean hasLine) {
        // Passes null attrs, so no layout attributes are supplied. Boolean.TRUE adds the underline,
        // Boolean.FALSE removes it, and null changes nothing.
        applyCustomFont(context, null, fontName, hasLine);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Adds nothing to the default drawing; the superclass draws the text.
        super.onDraw(canvas);
    }
}
