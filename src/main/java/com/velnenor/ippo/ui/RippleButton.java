/*
 * A ripple layout drawn in the shape of an icon from its XML attributes. The constructor reads the
 * ripple colour, the required icon and the icon tint, then sets up an offscreen bitmap the size of
 * the icon. draw renders the whole view, including the ripple overlay and the tinted icon from
 * onDraw, into that bitmap. It then masks the result with the icon's alpha and copies it to the
 * screen, so the ripple shows only inside the icon's shape. onMeasure fixes the view's size to the
 * icon's pixel size.
 */
package com.velnenor.ippo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.balysv.materialripple.MaterialRippleLayout;
import com.velnenor.ippo.R;

public class RippleButton extends MaterialRippleLayout {

    private final Paint mColorFilterPaint = new Paint();
    private final Paint mMaskPaint = new Paint();
    /**
     * The icon as decoded; it is drawn tinted in onDraw and used as the alpha mask in draw.
     */
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    /**
     * Backing bitmap for mCanvas; ARGB_8888 keeps an alpha channel, which the DST_IN mask needs.
     */
    private final Bitmap mCanvasBitmap;

    public RippleButton(Context context) {
        this(context, null);
    }

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.RippleButton);
        // The values read here are resource ids, not colors.
        int rippleColor = typedArray.getResourceId(R.styleable.RippleButton_ripple_color, android.R.color.white);
        // -1 means the attribute is missing; this case is rejected just below.
        int bgIcon = typedArray.getResourceId(R.styleable.RippleButton_ripple_bg_icon, -1);
        int bgIconColor = typedArray.getResourceId(R.styleable.RippleButton_ripple_bg_icon_color, android.R.color.white);

        typedArray.recycle();

        if (bgIcon == -1) {
            throw new IllegalArgumentException("Must specify bg icon");
        }

        // The ripple is drawn over the content, so the icon mask in draw clips it too.
        setRippleOverlay(true);
        setRippleColor(getResources().getColor(rippleColor));
        setClipChildren(true);

        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setFilterBitmap(true);

        mColorFilterPaint.setAntiAlias(true);
        // This only touches the paint, so it can run before mBitmap is decoded.
        setIconColor(getResources().getColor(bgIconColor));

        mBitmap = BitmapFactory.decodeResource(getResources(),
                bgIcon);
        mCanvasBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasBitmap);

        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Gives the layout a child that fills its whole area.
        addView(view);
    }

    /**
     * No redraw is requested here, so the new tint shows on the next draw.
     */
    public void setIconColor(int color) {
        mColorFilterPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // super.onMeasure runs first to measure the children, then the size is overridden with the
        // icon's pixel size, whatever the parent's specs were.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        // DST_IN keeps the drawn pixels only where the icon is opaque. The masked result is then
        // copied to the real canvas. The offscreen bitmap is cleared first, so no earlier frame
        // stays.
        mCanvasBitmap.eraseColor(Color.TRANSPARENT);
        super.draw(mCanvas);
        mCanvas.drawBitmap(mBitmap, 0, 0, mMaskPaint);
        canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw runs inside super.draw(mCanvas), so the tinted icon is drawn into the offscreen
        // bitmap and masked along with the rest.
        canvas.drawBitmap(mBitmap, 0, 0, mColorFilterPaint);
    }
}
