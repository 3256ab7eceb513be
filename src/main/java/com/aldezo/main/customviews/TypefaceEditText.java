/*
 * An AppCompatEditText that rejects emoji-like input and can switch to one of the bundled OpenSans
 * typefaces. Every constructor puts an EmojiFilter ahead of the view's existing input filters.
 * setCustomTypeface maps a FontStyle to an asset name and loads that font through a cache of up to
 * 12 typefaces shared by all instances of this class.
 */
package com.aldezo.main.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.collection.LruCache;

import com.aldezo.main.alert.FontStyle;

public class TypefaceEditText extends AppCompatEditText {

    /**
     * Static, so a font loaded by one instance is reused by the others; keys are asset names
     * without the extension.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    public TypefaceEditText(Context context) {
        super(context);
        installEmojiFilter(context, null);
    }

    /**
     * The new array holds the emoji filter first, then every existing filter.
     */
    private void installEmojiFilter(Context context, AttributeSet attrs) {
        InputFilter[] filters = getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        newFilters[0] = new EmojiFilter();
        System.arraycopy(filters, 0, newFilters, 1, filters.length);
        setFilters(newFilters);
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
            // ITALIC and LIGHT_ITALIC share the light italic font, and any other style falls back
            // to regular.
            case ITALIC:
                assetName = "OpenSans-Light-Italic";
                break;
            default:
                assetName = "OpenSans-Regular";
                break;
        }

        // On a miss, the font is read from assets as the name plus .ttf; for example, SEMI_BOLD
        // loads OpenSans-Semibold.ttf once, and later calls reuse it.
        Typeface typeface = typefaceCache.get(assetName);
        if(typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), assetName + ".ttf");
            typefaceCache.put(assetName, typeface);
        }

        setTypeface(typeface);
        // The subpixel flag is ORed in, so flags already set on the paint stay set.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public TypefaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        installEmojiFilter(context, attrs);
    }

    @TargetApi(21)
    public TypefaceEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        installEmojiFilter(context, attrs);
    }

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        installEmojiFilter(context, attrs);
    }

    private class EmojiFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++) {
                // Each char is checked on its own, so any surrogate half, which every character
                // outside the Basic Multilingual Plane uses, or any char in the other-symbol
                // category rejects the insert.
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    // An empty result drops the whole inserted span, not just the offending chars,
                    // so pasting two letters plus a symbol inserts nothing.
                    return "";
                }
            }
            // Returning null tells the framework to accept the source unchanged.
            return null;
        }
    }
}
