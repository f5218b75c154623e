// Stand-in for the Android support library's ViewPager (support-v4), written over the framework's ViewGroup:
// shows its PagerAdapter's pages side by side, one page wide each, keeps the current page and its neighbours
// instantiated, pages by dragging and flinging, settles on a page, tells its page change listeners, and runs
// the page transformer as the pages scroll.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static final class Page {
        final int position;
        final Object object;

        Page(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private PagerAdapter adapter;
    private int current;
    private final ArrayList<Page> pages = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private PageTransformer transformer;
    private int scrollState = SCROLL_STATE_IDLE;

    private final Scroller scroller;
    private VelocityTracker velocity;
    private final int touchSlop;
    private final int minFling;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity() * 4;
        scroller = new Scroller(context);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.startUpdate(this);
            for (Page page : pages) adapter.destroyItem(this, page.position, page.object);
            adapter.finishUpdate(this);
            pages.clear();
        }
        adapter = newAdapter;
        current = 0;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        populate();
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (pageWidth() <= 0) {
            boolean changed = item != current;
            current = item;
            populate();
            if (changed) for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(item);
        } else {
            // Unlike the library, which ignores a request for the page already current, this still
            // scrolls back to that page if the pager rests between pages.
            settleOn(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /** reverseDrawingOrder is accepted; the pages draw in the order they were added. */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer pageTransformer) {
        transformer = pageTransformer;
        transformPages(getScrollX());
    }

    /** Keeps the current page and its neighbours instantiated, and lets the others go. */
    private void populate() {
        if (adapter == null) return;
        int count = adapter.getCount();
        int from = Math.max(0, current - 1);
        int to = Math.min(count - 1, current + 1);
        adapter.startUpdate(this);
        for (int i = pages.size() - 1; i >= 0; i--) {
            Page page = pages.get(i);
            if (page.position < from || page.position > to) {
                adapter.destroyItem(this, page.position, page.object);
                pages.remove(i);
            }
        }
        for (int position = from; position <= to; position++) {
            if (pageAt(position) == null) pages.add(new Page(position, adapter.instantiateItem(this, position)));
        }
        adapter.finishUpdate(this);
    }

    private Page pageAt(int position) {
        for (Page page : pages) if (page.position == position) return page;
        return null;
    }

    private Page pageOf(View child) {
        for (Page page : pages) if (adapter.isViewFromObject(child, page.object)) return page;
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page page = adapter != null ? pageOf(child) : null;
            if (page == null || child.getVisibility() == GONE) continue;
            int left = getPaddingLeft() + page.position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (scroller.isFinished() && !dragging) scrollTo(current * width, 0);
        transformPages(getScrollX());
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        int width = pageWidth();
        if (width <= 0) return;
        int position = x / width;
        int offsetPixels = x - position * width;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
        transformPages(x);
    }

    private void transformPages(int scrollX) {
        int width = pageWidth();
        if (transformer == null || width <= 0) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            transformer.transformPage(child, (child.getLeft() - getPaddingLeft() - scrollX) / (float) width);
        }
    }

    private void setScrollState(int state) {
        if (scrollState == state) return;
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrollStateChanged(state);
    }

    /** Makes item the current page and scrolls to it. */
    private void settleOn(int item) {
        if (item != current) {
            current = item;
            for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(item);
        }
        populate();
        int dx = item * pageWidth() - getScrollX();
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        int duration = Math.min(600, 100 + 400 * Math.abs(dx) / Math.max(1, pageWidth()));
        scroller.startScroll(getScrollX(), 0, dx, 0, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            if (scroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // The library catches a settling scroll only while it is still far from its target
                // and otherwise completes it; here any unfinished scroll is stopped where it is
                // and dragged.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.forceFinished(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) return false;
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
        // Unlike the library, pointer-down and pointer-up events are not handled, so the drag
        // follows the first pointer and a second finger cannot take it over.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                if (dragging) {
                    int dx = (int) (lastX - ev.getX());
                    lastX -= dx;
                    // One drag reaches the neighbouring pages, the ones that are instantiated.
                    int min = Math.max(0, current - 1) * pageWidth();
                    int max = Math.min(adapter.getCount() - 1, current + 1) * pageWidth();
                    // At the first and last page the drag simply stops, without the library's
                    // overscroll glow.
                    scrollTo(Math.max(min, Math.min(max, getScrollX() + dx)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    float at = getScrollX() / (float) Math.max(1, pageWidth());
                    // The library counts a fling only past a minimum drag distance and, without
                    // one, needs more than 0.6 of a page to turn; here velocity alone makes a
                    // fling, and otherwise plain rounding turns at half a page, e.g. dragged from
                    // page 1 to 1.55 this goes to 2 while the library stays on 1.
                    int target = vx < -minFling ? (int) at + 1 : vx > minFling ? (int) at : Math.round(at);
                    settleOn(Math.max(0, Math.min(adapter.getCount() - 1, target)));
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) settleOn(current);
                endDrag();
                break;
        }
        return true;
    }

    private void startDragIfMoved(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // Unlike the library, this never checks whether a child can scroll horizontally first, so
        // a horizontal move past the slop is taken by the pager even inside a scrollable child.
        if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }
}
