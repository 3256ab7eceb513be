/*
 * An AppCompatTextView that can switch to one of the bundled OpenSans typefaces. setCustomTypeface
 * maps a FontStyle to an asset name, with both italic styles using the light italic font and
 * unknown styles using regular. It loads the matching .ttf from assets on first use and keeps it
 * in a cache of up to 12 entries. That cache is shared by all instances of this class and is
 * separate from the one in TypefaceEditText. Finally the subpixel text flag is added to the paint.
 */
package com.aldezo.main.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.LruCache;

import com.aldezo.main.alert.FontStyle;

public class TypefaceTextView extends AppCompatTextView {

    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    public TypefaceTextView(Context context) {
        super(context);
        setup(context, null);
    }

    public void setCustomTypeface(FontStyle style) {
        String assetName;
        switch (style) {
            case BOLD:
                assetName = "OpenSans-Bold";
                break;
            case SEMI_BOLD:
                assetName = "OpenSans-Semibold";
                break;
            case LIGHT:
                assetName = "OpenSans-Light";
                break;
            case LIGHT_ITALIC:
            case ITALIC:
                assetName = "OpenSans-Light-Italic";
                break;
            default:
                assetName = "OpenSans-Regular";
                break;
        }

        // A cache hit skips the asset read, so each font file is loaded once while it stays in the
        // cache.
        Typeface typeface = typefaceCache.get(assetName);
        if(typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), assetName + ".ttf");
            typefaceCache.put(assetName, typeface);
        }

        setTypeface(typeface);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(21)
    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
    }
}
