package com.garnelix.gaming.arxcontrolapp.pageindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.garnelix.gaming.arxcontrolapp.R;

/**
 * The custom paging indicator that draws with circles.
 * <p/>
 * <p>This widget should be configured by using the custom XML attributes of the DotPageIndicator styleable.</p>
 * <p/>
 * <p><code>setPageIndex()</code> method could be used with ViewPager page scroll listener method to
 * indicate the current page.</p>
 */
public class DotPageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Constants, default values
     */
    private static final int sDefaultStrokeColor = 0xFF000000;

    private static final int sDefaultFillColor = 0xFF808080;

    private static final int sDefaultPageCount = 3;

    private static final int sDefaultDotCount = 3;

    private static final float sDefaultDotRadius = 5.0f;

    /**
     * Gravity options specifies the position of the dots, applicable to the horizontal
     * or vertical direction.
     */
    public static final int GRAVITY_TOP = 0; //0x0

    public static final int GRAVITY_BOTTOM = 1; //0x1

    public static final int GRAVITY_LEFT = 0; //0x0

    public static final int GRAVITY_RIGHT = 1 << 1; //0x2

    public static final int GRAVITY_CENTER_VERTICAL = 1 << 2; //0x4

    public static final int GRAVITY_CENTER_HORIZONTAL = 1 << 3; //0x8

    public static final int GRAVITY_CENTER = GRAVITY_CENTER_VERTICAL | GRAVITY_CENTER_HORIZONTAL; //0xC

    /**
     * Stroke paint associated with the page dot.
     */
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fill paint associated with the page dot.
     */
    private final Paint mPaintFill = new Paint();

    /**
     * The triangle path, used to indicate a page.
     */
    private final Path mPathTriangle = new Path();

    /**
     * The maximum number of pages that will be represented by the indicator.
     */
    private int mPageCount;

    /**
     * The index of the page that will be considered as the currently selected one.
     */
    private int mPageIndex = 0;

    /**
     * The maximum number of dots (doesn't include additional dots describing the triangles)
     * that will visible on the screen all the time.
     */
    private int mDotCount;

    /**
     * Specifies the radius of the dot. All the other positioning coordinates are based
     * on this radius. Diameter of the dot is equals 2 * mDotRadius.
     */
    private float mDotRadius;

    /**
     * Indicates the position of the dots within this View.
     */
    private int mGravity = GRAVITY_TOP;

    /**
     * Constructor called from XML
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DotPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Constructor called from XML
     *
     * @param context
     * @param attrs
     */
    public DotPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Constructor for instantiating when inflating from XML is not applicable.
     *
     * @param context
     */
    public DotPageIndicator(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Attributes outside the valid range fall back to the defaults, so the counts and radius are
     * positive after inflation.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DotPageIndicator, defStyle, 0);

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(array.getColor(R.styleable.DotPageIndicator_strokeColor, sDefaultStrokeColor));

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(array.getColor(R.styleable.DotPageIndicator_fillColor, sDefaultFillColor));

        mPageCount = array.getInteger(R.styleable.DotPageIndicator_pageCount, sDefaultPageCount);
        mDotCount = array.getInteger(R.styleable.DotPageIndicator_dotCount, sDefaultDotCount);
        mDotRadius = array.getDimension(R.styleable.DotPageIndicator_dotRadius, sDefaultDotRadius);
        mGravity = array.getInt(R.styleable.DotPageIndicator_gravity, GRAVITY_TOP);

        /**
         * Validate values.
         */
        if (mPageCount <= 0) {
            mPageCount = sDefaultPageCount;
        }
        if (mDotCount <= 0) {
            mDotCount = sDefaultDotCount;
        }
        if (mDotRadius <= 0) {
            mDotRadius = sDefaultDotRadius;
        }

        array.recycle();
    }

    /**
     * Sets the maximum number of pages that will be represented by the indicator. This method
     * should be called right before specifying the page number.
     *
     * @param pageCount the maximum number of pages.
     */
    public void setPageCount(int pageCount) {
        // No validation here: zero or a negative count is stored as given, unlike values read from
        // XML.
        mPageCount = pageCount;
        /**
         * Forces onMeasure to be called once again.
         */
        requestLayout();
    }

    /**
     * Sets the maximum number of dots (excluding additional 2 dots indicating that there are some more
     * pages - hidden to the left and/or right) that will be displayed on the screen.
     *
     * @param dotCount the maximum number of dots.
     */
    public void setDotCount(int dotCount) {
        // No validation here: a zero or negative dot count is stored as given.
        mDotCount = dotCount;
        /**
         * Forces onMeasure to be called once again.
         */
        requestLayout();
    }

    /**
     * Sets the radius for the circle in pixels, this value is base for all dimensions.
     *
     * @param dotRadius the radius in pixels.
     */
    public void setDotRadius(float dotRadius) {
        mDotRadius = dotRadius;
        /**
         * Forces onMeasure to be called once again.
         */
        requestLayout();
    }

    /**
     * Updates the page index that has to be selected and triggers the redraw process to reflect the change.
     *
     * @param pageIndex the page index to be selected.
     */
    public void setPageIndex(int pageIndex) {
        // Not clamped; an index outside 0..mPageCount-1 is drawn off the visible dots.
        mPageIndex = pageIndex;

        /**
         * No need to recalculate width and height, since the page index should be within bounds defined by
         * mPageCount parameter, only redrawing of the whole View is required.
         */
        invalidate();
    }

    /**
     * Updates the color of the stroke.
     *
     * @param color the color to be set.
     */
    public void setStrokeColor(int color) {
        mPaintStroke.setColor(color);
        invalidate();
    }

    /**
     * Updates the color of the fill.
     *
     * @param color the color to be set.
     */
    public void setFillColor(int color) {
        mPaintFill.setColor(color);
        invalidate();
    }

    /**
     * Sets the specific gravity for the dots.
     *
     * @param gravity
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /**
         * Calling this method determines the width and height for this View.
         */
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Determines the pure width of THIS view.
     *
     * @param measureSpec a MeasureSpec packed into an int. Specifies size and mode for WIDTH.
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            /**
             * We were told how big to be
             */
            result = specSize;
        } else {
            /**
             * Measure the dots
             */

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            // Each dot takes its diameter plus one radius of gap, so neighbouring centres are 3 *
            // radius apart.
            float horizontalSpace = 3 * mDotRadius;

            /**
             * During the drawing there will be additional 2 dots drawn with 2 stroke circle widths.
             */
            result = horizontalPadding
                    + (int) ((mPageCount > mDotCount ? (mDotCount + 2) : mPageCount) * horizontalSpace
                            - mDotRadius);

            // UNSPECIFIED keeps the computed size; AT_MOST caps it at the parent's limit.
            if (specMode == MeasureSpec.AT_MOST) {
                /**
                 * Respect AT_MOST value if that was what is called for by measureSpec
                 */
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the pure height of THIS view.
     *
     * @param measureSpec a MeasureSpec packed into an int. Specifies size and mode for HEIGHT.
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            /**
             * We were told how big to be
             */
            result = specSize;
        } else {
            /**
             * Measure the dots
             */

            int verticalPadding = getPaddingTop() + getPaddingBottom();
            /**
             * The height of the drawing is always 2 radius.
             */
            result = verticalPadding + (int) (2 * mDotRadius);

            if (specMode == MeasureSpec.AT_MOST) {
                /**
                 * Respect AT_MOST value if that was what is called for by measureSpec
                 */
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float horizontalSpace = 3 * mDotRadius;

        /**
         * Calculate the position of first dot. All the other dots will be drawn relative to this one.
         */

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float startX = getPaddingLeft();
        float startY = getPaddingTop();
        // The dots and, when not all pages fit, the two triangle slots, as measureWidth counts them.
        int slotCount = (mPageCount > mDotCount) ? (mDotCount + 2) : mDotCount;

        // GRAVITY_TOP and GRAVITY_LEFT are 0, so they can't be tested as bits; a centre flag
        // switches to this branch and bottom/right flags are ignored.
        if ((mGravity & GRAVITY_CENTER) != 0) {
            if ((mGravity & GRAVITY_CENTER_VERTICAL) != 0) {
                // Vertical centering ignores padding.
                startY = (viewHeight / 2.0f) - (mDotRadius);
            }
            if ((mGravity & GRAVITY_CENTER_HORIZONTAL) != 0) {
                // Centres the dots and, when not all pages fit, the two triangle slots. With width
                // 100, 3 dots, r = 5 and all pages fitting: (100 - 40) / 2 = 30.
                startX = (viewWidth - ((float) slotCount * horizontalSpace - mDotRadius)) / 2.0f;
            }
        } else {
            // With no centre flag, bit 0x1 selects bottom and bit 0x2 selects right; otherwise the
            // padded top-left start stays.
            if ((mGravity & GRAVITY_BOTTOM) != 0) {
                startY = viewHeight - getPaddingBottom() - (mDotRadius * 2);
            }
            if ((mGravity & GRAVITY_RIGHT) != 0) {
                startX = viewWidth - getPaddingRight() - (((float) slotCount * horizontalSpace) - mDotRadius);
            }
        }

        /**
         * Leave room for the left triangle when not all pages fit.
         */
        if (mPageCount > mDotCount) {
            // Shifts the dots one slot right so the left triangle fits in front of them, even when
            // it is not drawn.
            startX += horizontalSpace;
        }

        boolean paintLeftTriangle = false;
        boolean paintRightTriangle = false;

        /**
         * This variable will hold the index to the dot that will be filled with the solid color.
         */
        int drawingIndex = mPageIndex;

        if (mPageCount > mDotCount) {
            /**
             * Pages up to this index are shown without shifting the dots.
             */
            final long left = mDotCount / 2;

            /**
             * Pages from this index on are shown with the dots shifted to the end, starting on dot left.
             */
            final long right = mPageCount - mDotCount + left;

            // Example with 10 pages, 5 dots: left = 2, right = 7; pages 0..2 fill dots directly,
            // 3..6 sit on dot 2, 7..9 map to dots 2..4. With 4 dots: right = 8, pages 3..7 sit on
            // dot 2 and 8..9 map to dots 2..3.
            if (drawingIndex <= left) {
                /**
                 * Only the pages to the right are hidden.
                 */
                paintRightTriangle = true;
            } else if (drawingIndex < right) {
                /**
                 * Both sides needs additional dots, draw the current page index
                 * in the center.
                 */
                paintLeftTriangle = paintRightTriangle = true;
                drawingIndex = (int) left;
            } else {
                /**
                 * Only the pages to the left are hidden. Selected dot is also shifted.
                 */
                paintLeftTriangle = true;
                // Counts back from the last dot: page 9 of 10 with 5 dots gives 5 - (10 - 9) = 4.
                drawingIndex = mDotCount - (mPageCount - drawingIndex);
            }
        }

        /**
         * Draw solid dot first.
         */
        canvas.drawCircle(
                startX + mDotRadius + (drawingIndex * horizontalSpace),
                startY + mDotRadius,
                mDotRadius,
                mPaintFill
        );

        /**
         * Update dotStartX to reflect the position of the first stroke dot.
         */
        float dotStartX = startX + mDotRadius;
        float dotStartY = startY + mDotRadius;

        // The fill is drawn first so the outline stroke lands on top of it.
        for (int dotIndex = 0; dotIndex < mDotCount; dotIndex++) {
            canvas.drawCircle(dotStartX, dotStartY, mDotRadius, mPaintStroke);
            dotStartX += horizontalSpace;
        }

        // After the loop dotStartX is the centre of the slot after the last dot, where the right
        // arrow goes.
        if (paintRightTriangle) {
            mPathTriangle.reset();
            mPathTriangle.setFillType(Path.FillType.EVEN_ODD);
            mPathTriangle.moveTo(dotStartX + mDotRadius, dotStartY);
            mPathTriangle.lineTo(dotStartX - mDotRadius, dotStartY - mDotRadius);
            mPathTriangle.lineTo(dotStartX - mDotRadius, dotStartY + mDotRadius);
            /**
             * At this point path instructions were provided to draw the rightmost triangle to indicate
             * that there are more page dots to the right.
             */
            mPathTriangle.close();
            canvas.drawPath(mPathTriangle, mPaintFill);
            canvas.drawPath(mPathTriangle, mPaintStroke);
        }

        if (paintLeftTriangle) {
            // Two radii left of startX: one slot (3r) before the first dot centre at startX + r.
            dotStartX = startX - mDotRadius - mDotRadius;

            mPathTriangle.reset();
            mPathTriangle.setFillType(Path.FillType.EVEN_ODD);
            mPathTriangle.moveTo(dotStartX - mDotRadius, dotStartY);
            mPathTriangle.lineTo(dotStartX + mDotRadius, dotStartY + mDotRadius);
            mPathTriangle.lineTo(dotStartX + mDotRadius, dotStartY - mDotRadius);
            /**
             * At this point path instructions were provided to draw the leftmost triangle to indicate
             * that there are more page dots to the left.
             */
            mPathTriangle.close();
            // Fill then stroke so the triangle outline matches the dot outlines.
            canvas.drawPath(mPathTriangle, mPaintFill);
            canvas.drawPath(mPathTriangle, mPaintStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /**
         * Default stub implementation.
         */
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /**
         * Default stub implementation.
         */
    }

    @Override
    public void onPageSelected(int position) {
        // Same result as setPageIndex; lets the indicator be attached straight to a ViewPager as
        // its listener.
        mPageIndex = position;
        /**
         * The number of pages will be the same, do not request new measurements,
         * trigger onDraw().
         */
        invalidate();
    }
}
