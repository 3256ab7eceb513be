package com.aldezo.main.customviews.modules;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;

import com.aldezo.main.alert.FontStyle;

/**
 * A Button class created for making the custom font is applied to button.
 * The 'OpenSans-Semibold' font is applied for this.
 */
public class ModulesButton extends AppCompatButton {

    /**
     * The cache is static, so loaded typefaces are shared by every button, keyed by font name
     * without ".ttf".
     */
    private static LruCache<String, Typeface> typefaceCache =
            new LruCache<String, Typeface>(12);

    public ModulesButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every button starts in OpenSans-Semibold.
        applyFont(context, attrs);
    }

    public ModulesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public ModulesButton(Context context) {
        super(context);
        applyFont(context, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ModulesButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is not passed on; only the three-argument super constructor is called.
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        String textFont = "OpenSans-Semibold";
        // A null result means the font has not been loaded yet. It is then read from
        // assets/OpenSans-Semibold.ttf and put in the cache for later lookups.
        Typeface typeface = typefaceCache.get(textFont);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    textFont + ".ttf");
            typefaceCache.put(textFont, typeface);
        }
        setTypeface(typeface);
    }


    @Override
    public void setTypeface(Typeface typeface, int style) {
        // Ignore style changes; the font is set by applyFont() or setTypeface(FontStyle).
    }

    public void setTypeface(FontStyle appFont) {
        String textFont = "OpenSans-Light-Italic";
        // Every branch assigns textFont, so the initial value is never used, and a null appFont
        // throws NullPointerException here. ITALIC and LIGHT_ITALIC share one file, and any other
        // value falls back to OpenSans-Regular.
        switch (appFont) {
            case SEMI_BOLD:
                textFont = "OpenSans-Semibold";
                break;
            case BOLD:
                textFont = "OpenSans-Bold";
                break;
            case ITALIC:
            case LIGHT_ITALIC:
                textFont = "OpenSans-Light-Italic";
                break;
            case LIGHT:
                textFont = "OpenSans-Light";
                break;
            default:
                textFont = "OpenSans-Regular";

        }

        Typeface typeface = typefaceCache.get(textFont);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(),
                    textFont + ".ttf");
            typefaceCache.put(textFont, typeface);
        }
        setTypeface(typeface);
        // This adds subpixel text positioning while keeping the existing paint flags.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
