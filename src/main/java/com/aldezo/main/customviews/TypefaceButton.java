/*
 * Sets a semibold typeface loaded from the app's assets on each button as it is constructed, with
 * subpixel text positioning on. The typeface is loaded once and kept in a cache shared by all
 * instances, so later buttons reuse it.
 */
package com.aldezo.main.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;

/**
 * Button drawn in the bundled OpenSans-Semibold face, like ModulesButton, for buttons declared in
 * layouts.
 */
public class TypefaceButton extends AppCompatButton {

    /**
     * Static, so one cache serves every TypefaceButton; it holds up to 12 entries keyed by asset
     * name, though only one name is used.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    public TypefaceButton(Context context) {
        super(context);
        applyFont(context);
    }

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public TypefaceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        String assetName = "OpenSans-Semibold";
        Typeface typeface = typefaceCache.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName + ".ttf");
            typefaceCache.put(assetName, typeface);
        }
        setTypeface(typeface);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
