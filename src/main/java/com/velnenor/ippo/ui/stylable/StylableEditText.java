package com.velnenor.ippo.ui.stylable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnenor.ippo.R;

//FIXME this is duplicate code from TextView, extend or use a base implementation of these

/**
 * A stylable EditText that can be configured directly in XML to utilise a font from the assets.
 * The font name (located in assets/fonts) is given by the first attribute of the
 * StylableEditText styleable.
 */
public class StylableEditText extends EditText {

    private static final String FONT_FOLDER = "fonts/";

    public StylableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont(attrs);
    }

    public StylableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupFont(attrs);
    }

    /**
     * Reads the font name from the first styleable attribute and loads it from assets/fonts/.
     * Without attrs or a font value, the default typeface stays.
     */
    private void setupFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StylableEditText);
            String fontName = typedArray.getString(0);
            if (fontName != null) {
                // A new Typeface is created for every view; nothing is cached.
                Typeface customTypeface = Typeface.createFromAsset(getContext().getAssets(), FONT_FOLDER + fontName);
                setTypeface(customTypeface);
            }
            // The TypedArray must not be used after recycle().
            typedArray.recycle();
        }
    }
}
