package com.velnenor.ippo.ui.stylable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnenor.ippo.R;

/**
 * A stylable TextView that can be configured directly in XML to utilise a font from the assets.
 * The font name (located in assets/fonts) is given by the first attribute of the
 * StylableTextView styleable.
 */
public class StylableTextView extends TextView {

    private static final String FONT_FOLDER = "fonts/";

    /**
     * Null attrs means no custom font is applied.
     */
    public StylableTextView(Context context) {
        this(context, null);
    }

    public StylableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFont(attrs);
    }

    public StylableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupFont(attrs);
    }

    private void setupFont(AttributeSet attrs) {
        // In the layout editor preview, asset loading is skipped and the default typeface is
        // shown.
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StylableTextView);
            String fontName = typedArray.getString(0);
            if (fontName != null) {
                // The font path is relative to the assets root, e.g. "fonts/" + name.
                Typeface customTypeface = Typeface.createFromAsset(getContext().getAssets(), FONT_FOLDER + fontName);
                setTypeface(customTypeface);
            }
            // Returns the TypedArray for reuse; it must not be read afterwards.
            typedArray.recycle();
        }
    }
}
