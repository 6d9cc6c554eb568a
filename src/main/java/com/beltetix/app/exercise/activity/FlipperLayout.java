/*
 * Stacks its pages at the same origin and flips between them with horizontal drags by scrolling
 * the content of one page, currentView, over the pages beneath. onTouchEvent locks a direction
 * from the first moves and makes the page follow the finger with scrollTo. On release it starts a
 * Scroller either to finish or to undo the flip. computeScroll drives that animation. When it ends
 * with a pending flip, computeScroll rotates previousView, backView and nextView, changes index,
 * asks TouchResultListener for a replacement page and reports the new index. Direction codes are
 * shared by dragDirection and pendingDirection: 0 forward (finger moving left, index grows), 1
 * backward (finger moving right) and 2 none.
 */
package com.beltetix.app.exercise.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import info.ishared.qyrlzys3.R;

public class FlipperLayout extends ViewGroup {

        /**
         * 初始化的页码
         */
        private int index = 1;
        /**
         * Animates releases. While it runs, isFinished() is false and new drags are ignored.
         */
        private Scroller scroller;
        /**
         * Horizontal release speed in pixels per second, taken from the tracker on ACTION_UP.
         */
        private int velocityX = 0;

        private VelocityTracker velocityTracker;
        /**
         * Replaced in init by half the screen width. A release scrolled past it completes the
         * flip.
         */
        private int threshold = 50;
        /**
         * 屏幕的宽度
         */
        private int screenWidth = 0;
        private float lastTouchX;
        /**
         * Flip to apply once the animation ends. Value 2 marks a settle-back, which changes no
         * pages.
         */
        private int pendingDirection = 2;
        /**
         * Direction locked for the current gesture; stays 2 until a move qualifies.
         */
        private int dragDirection = 2;
        /**
         * Set to 1 while the finger is actually moving a page, 0 otherwise.
         */
        private int dragState = 0;

        /**
         * Page being scrolled: backView for a forward drag, previousView for a backward drag.
         */
        private View currentView = null;
        /**
         * Page before the visible one, kept scrolled to -screenWidth until a backward drag brings
         * it in.
         */
        private View previousView = null;

        /**
         * Visible top page. A forward drag scrolls it away to uncover nextView.
         */
        private View backView = null;
        /**
         * Page under backView, added at child position 0 so it is drawn first.
         */
        private View nextView = null;

        private Drawable shadowDrawable = null;
        /**
         * X of the gesture start. Zero means not yet recorded, and resetDrag returns it to zero.
         */
        private int downX = 0;
        /**
         * Reused on every draw so drawShadow allocates nothing.
         */
        private Rect hitRect = new Rect();

        /**
         * 触摸翻页状态改变的监听器
         */
        private TouchResultListener touchResultListener;


        public FlipperLayout(Context context) {
            super(context);
            init(context);
        }

        public FlipperLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public FlipperLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        /**
         * Sets the page number. While it is 1, backward drags are refused and a backward flip adds
         * a hidden placeholder instead of asking for a page.
         */
        public void setIndex(int p) {
            this.index = p;
        }

        public int getIndex() {
            return index;
        }

        private void init(Context context) {
            scroller = new Scroller(context);
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // With a 1080 px wide screen the threshold is 540.
            threshold = screenWidth / 2;

            shadowDrawable = getResources().getDrawable(R.drawable.arrow_right);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = getChildAt(i);
                int height = childView.getMeasuredHeight();

                // Every child is laid out at the top-left with its measured size. The pages
                // overlap, and only their scroll offsets separate them.
                childView.layout(0,
                        0,
                        childView.getMeasuredWidth(),
                        height);

            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = getChildAt(i);
                // Each child gets the parent's own spec, so every page fills the layout.
                childView.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }


        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            // The start point is kept only when no animation runs. A down during an animation
            // leaves downX as it is, and ACTION_MOVE fills it in when it is zero.
            if (action == MotionEvent.ACTION_DOWN && scroller.isFinished()) {
                downX = (int) event.getX();


            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {


            // Every event is fed to a lazily created tracker; resetDrag recycles it after a
            // handled release.
            trackVelocity(event);


            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves while an animation runs are handed to the superclass and do not drag.
                    if (!scroller.isFinished()) {
                        return super.onTouchEvent(event);
                    }

                    if (downX == 0) {
                        downX = (int) event.getX();
                    }

                    // Positive when the finger moved left: downX 500 and x 300 give d = 200.
                    int d = -(int) event.getX() + downX;

                    // Chosen once per gesture. Forward needs the listener's canFlipBack() and d >
                    // 0; backward needs index > 1 and d < 0. At d = 0 the direction stays
                    // undecided.
                    if (dragDirection == 2) {
                        if (touchResultListener != null && touchResultListener.canFlipBack() && d > 0) {
                            dragDirection = 0;
                        } else if (index > 1 && d < 0) {
                            dragDirection = 1;
                        }
                    }

                    if (dragState == 0 && ((dragDirection == 0 && touchResultListener != null && touchResultListener.canFlipBack()) || (dragDirection == 1 && index > 1)))
                        dragState = 1;
                    // A forward drag pulled back to or past its start stops dragging, so the
                    // branch below snaps the page to 0.
                    if (dragState == 1 && dragDirection == 0 && d <= 0)
                        dragState = 0;

                    if (dragDirection != 2) {
                        if (dragDirection == 0) {
                            if (currentView != backView) {
                                currentView = backView;
                            }
                        } else {
                            if (currentView != previousView) {
                                currentView = previousView;
                            }
                        }


                        if (dragState == 1) {
                            // Velocity is computed only during active drags, in px/s capped at the
                            // maximum fling speed. ACTION_UP reads the last value computed here.
                            velocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
                            if (dragDirection == 0) {
                                // Shifts the visible page's content left by d: d = 200 scrolls it
                                // to 200.
                                currentView.scrollTo(d, 0);
                            } else {
                                // Starts near screenWidth and falls toward 0 as the finger moves
                                // right. With width 1080 and d = -300 it scrolls to 780.
                                currentView.scrollTo(screenWidth + d, 0);
                                Log.i("A", (screenWidth + d) + "==" + d);
                            }
                        } else {
                            // When not dragging, returns the page to its rest offset: 0 for the
                            // forward page, -screenWidth for the backward page.
                            int currentScrollX = currentView.getScrollX();
                            if (dragDirection == 0 && currentScrollX != 0 && touchResultListener != null && touchResultListener.canFlipBack()) {
                                currentView.scrollTo(0, 0);
                            } else if (dragDirection == 1 && index > 1 && screenWidth != Math.abs(currentScrollX)) {
                                currentView.scrollTo(-screenWidth, 0);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A cancelled gesture settles like a release. With no current page the event
                    // is passed on and resetDrag is not called, so the velocity tracker stays in use.
                    if (currentView == null) {
                        return super.onTouchEvent(event);
                    }
                    lastTouchX = event.getX();

                    int currentScrollX = currentView.getScrollX();
                    velocityX = (int) velocityTracker.getXVelocity();
                    int dur = 400;
                    // Forward release. The flip completes past the threshold or on a leftward
                    // fling faster than 3200 px/s, which also shortens the animation to 100 ms.
                    // With width 1080, scrollX 600 animates by 480 to 1080 in 400 ms; a slow
                    // release at scrollX 300 scrolls back by -300 to 0.
                    if (dragState == 1 && dragDirection == 0) {
                        if (currentScrollX > threshold || velocityX < -3200) {
                            pendingDirection = 0;
                            if (velocityX < -3200) {
                                dur = 100;
                            }

                            scroller.startScroll(currentScrollX, 0, screenWidth - currentScrollX, 0, dur);
                        } else {
                            pendingDirection = 2;

                            scroller.startScroll(currentScrollX, 0, -currentScrollX, 0, 400);
                        }
                    } else if (dragState == 1 && dragDirection == 1) {
                        // Backward release. It completes when the offset left to screenWidth
                        // exceeds the threshold, or on a rightward fling. With width 1080, scrollX
                        // 400 leaves 680 > 540 and animates to 0, while scrollX 800 leaves 280 and
                        // returns to 1080.
                        if (screenWidth - currentScrollX > threshold || velocityX > 3200) {
                            pendingDirection = 1;
                            if (velocityX > 3200) {
                                dur = 100;
                            }
                            scroller.startScroll(currentScrollX, 0, -currentScrollX, 0, dur);
                        } else {
                            pendingDirection = 2;

                            scroller.startScroll(currentScrollX, 0, screenWidth - currentScrollX, 0, 400);
                        }
                    }
                    Log.i("@@@", dur + "==>" + velocityX);
                    // Drag state is cleared now; only pendingDirection carries the outcome to
                    // computeScroll.
                    resetDrag();

                    // The redraw makes the framework call computeScroll, which runs the animation.
                    postInvalidate();
                    break;
            }

            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }

        private void resetDrag() {
            dragDirection = 2;
            dragState = 0;
            downX = 0;
            recycleVelocityTracker();

        }

        public void setTouchResultListener(TouchResultListener listener) {
            touchResultListener = listener;
        }

        @Override
        public void computeScroll() {
            super.computeScroll();
            Log.i("@@@", "computeScroll" + scroller.isFinished());
            // While the Scroller still advances, the page is moved to the new offset and another
            // frame is requested.
            if (scroller.computeScrollOffset()) {

                Log.i("@@@", "computeScrollOffset");
                currentView.scrollTo(scroller.getCurrX(),
                        scroller.getCurrY());

                postInvalidate();
            } else if (scroller.isFinished() && touchResultListener != null && pendingDirection != 2) {

                Log.i("@@@", "mScroller.isFinished()");
                // Forward flip done. The index grows, the old previousView is removed, the page
                // just scrolled away becomes previousView and nextView becomes the visible
                // backView. A new page from createPage(0, index), or a hidden placeholder when
                // canFlipForward() is false, goes in at position 0 under the rest. For example,
                // index 3 becomes 4 and createPage(0, 4) is requested.
                if (pendingDirection == 0) {
                    index++;
                    if (previousView != null) {
                        removeView(previousView);
                    }
                    previousView = currentView;
                    backView = nextView;

                    if (touchResultListener != null && touchResultListener.canFlipForward()) {
                        View view = touchResultListener.createPage(pendingDirection, index);
                        if (view != null) {
                            nextView = view;
                            addView(view, 0);
                        }
                    } else {
                        nextView = new View(getContext());
                        nextView.setVisibility(View.GONE);
                        addView(nextView, 0);
                    }
                } else {
                    // Backward flip done. The index drops unless it is already 1, nextView is
                    // removed, backView moves down to nextView and the uncovered page becomes
                    // backView. previousView is refilled with an off-screen hidden placeholder at
                    // index 1, or otherwise with createPage(1, index) added last, which is drawn
                    // on top.
                    if (index > 1) {
                        index--;
                    }
                    if (nextView != null) {
                        removeView(nextView);
                    }
                    nextView = backView;
                    backView = currentView;
                    if (index == 1) {
                        previousView = new View(getContext());
                        previousView.scrollTo(-screenWidth, 0);
                        previousView.setVisibility(View.GONE);
                        addView(previousView);
                    } else if (touchResultListener != null) {
                        previousView = touchResultListener.createPage(pendingDirection, index);
                        // createPage may give no page; nothing is then added.
                        if (previousView != null) {
                            previousView.scrollTo(-screenWidth, 0);
                            addView(previousView);
                        }


                    }


                }
                // The listener hears the new index after each completed flip. Resetting
                // pendingDirection makes this branch run once per animation.
                touchResultListener.onIndexChanged(index);
                Log.d("FlipperLayout", "index:" + index);

                pendingDirection = 2;
            }
        }


        private void trackVelocity(MotionEvent event) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
        }

        /**
         * Resets and recycles the {@link VelocityTracker} object associated with this view hierarchy.
         * Generally, this is called internally when the view hierarchy
         * no longer needs a {@link VelocityTracker} to process a series of
         * {@link MotionEvent}s.
         */
        private void recycleVelocityTracker() {


            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * Replaces the drawable drawn at the moving page's edge; the default is arrow_right.
         */
        public void setShadow(int resId) {
            shadowDrawable = getResources().getDrawable(resId);
        }


        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // Runs before every child is drawn, so the shadow is painted once per child and later
            // children can cover it.
            if (currentView != null) {
                drawShadow(canvas, currentView);
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        private void drawShadow(Canvas canvas, View view) {
            Rect hitRect = this.hitRect;
            view.getHitRect(hitRect);

            // The shadow starts at the page's visible right edge. With hitRect.right 1080 and
            // scrollX 200 it spans from 880 to 880 plus the drawable's intrinsic width. It is
            // skipped when that edge sits exactly at 0. The alpha is 255 × 0.4 = 102.
            if (hitRect.right - currentView.getScrollX() != 0) {
                shadowDrawable.setBounds(hitRect.right - currentView.getScrollX(), hitRect.top,
                        hitRect.right - currentView.getScrollX() + shadowDrawable.getIntrinsicWidth(), hitRect.bottom);
                Log.i("@@@", hitRect.right + ":" + hitRect.top + ":" + (hitRect.right + shadowDrawable.getIntrinsicWidth()) + ":" + hitRect.bottom);
                shadowDrawable.setAlpha((int) (1 * 255 * 0.4));
                shadowDrawable.draw(canvas);
            }
        }

        /**
         * Host callbacks that permit flips and supply pages. createPage receives direction 0 for a
         * forward flip and 1 for a backward one. A null result leaves nextView unchanged going
         * forward, but leaves previousView null going backward.
         */
        public interface TouchResultListener {
            /**
             * @return true if a following page can be created after a forward flip
             */
            public boolean canFlipForward();

            /**
             * @return true if dragging toward the next page is allowed
             */
            public boolean canFlipBack();

            /**
             * create new view
             *
             * @param direction flip direction
             * @param index     view index
             * @return view
             */
            public View createPage(int direction, int index);

            /**
             * Called from computeScroll with the updated index after every completed flip.
             */
            public void onIndexChanged(int index);

        }
    }
