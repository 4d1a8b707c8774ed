/*
 * Horizontal scroll view that reports each scroll change to one optional listener as a coordinates
 * object, and caps fling speed. onScrollChanged runs the superclass first, then passes the new and
 * old positions if a listener is set. setScrollViewListener replaces any earlier listener, and
 * passing null turns reporting off.
 */
package com.garnelix.gaming.arxcontrolapp.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ExtendedScroll extends HorizontalScrollView {
    private ScrollViewListener scrollViewListener = null;
    private static final float SCROLL_SPEED = 2.5f;

    public ExtendedScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // A new object is made on each call. The constructor takes x, oldx, y, oldy in that
            // order, which differs from the order onScrollChanged receives them.
            scrollViewListener.onScrollChanged(new HorizontalScrollCoordinates(x, oldx, y, oldy));
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public void fling(int velocityX) {
        // Keeps the sign and caps the size at SCROLL_SPEED pixels per millisecond, 2500 px/s.
        velocityX = (int) (Math.min(Math.abs(velocityX), SCROLL_SPEED * 1000) * Math.signum(velocityX));
        super.fling(velocityX);
    }

    public interface ScrollViewListener {
        void onScrollChanged(HorizontalScrollCoordinates scrollViewCoordinates);
    }

    /**
     * Inner, non-static class, so each instance holds a reference to the enclosing view; its
     * fields stay mutable through the setters.
     */
    public class HorizontalScrollCoordinates {
        private int x;
        private int y;
        private int oldx;
        private int oldy;


        public HorizontalScrollCoordinates(int x, int oldx, int y, int oldy) {
            this.x = x;
            this.oldx = oldx;
            this.y = y;
            this.oldy = oldy;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getOldx() {
            return oldx;
        }

        public void setOldx(int oldx) {
            this.oldx = oldx;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getOldy() {
            return oldy;
        }

        public void setOldy(int oldy) {
            this.oldy = oldy;
        }

        /**
         * Compares all four fields. It does not override equals(Object), so equals calls and
         * collections still compare by identity.
         */
        public boolean equal(HorizontalScrollCoordinates obj) {
            if (obj == null) {
                return false;
            }
            return obj.getOldx() == getOldx()
                    && obj.getX() == getX()
                    && obj.getOldy() == getOldy()
                    && obj.getY() == getY();
        }
    }
}
