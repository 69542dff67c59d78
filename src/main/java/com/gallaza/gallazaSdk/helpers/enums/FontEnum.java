package com.gallaza.gallazaSdk.helpers.enums;

import android.graphics.Typeface;

/**
 * The SDK's two text weights; GallazaSettings falls back to these when no custom font is set.
 */
public enum FontEnum {
    DEFAULT,
    DEFAULT_BOLD;

    public Typeface getTypeface() {
        return this == DEFAULT_BOLD ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }
}
