// Stand-in for the Android support library's RecyclerView (recyclerview-v7), written over the framework's
// ViewGroup: a vertical list that creates, binds and reuses its adapter's view holders for the rows in view,
// scrolls and flings by touch, follows the adapter's notify calls and draws its item decorations.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    /** Holders on screen, top to bottom; the first one shows adapter position firstPosition. */
    private final ArrayList<ViewHolder> shown = new ArrayList<>();
    /** Holders off screen, ready to be bound again. */
    private final ArrayList<ViewHolder> pool = new ArrayList<>();
    private int firstPosition;
    /** Top edge of the first row, relative to the top padding (zero or negative once scrolled). */
    private int firstTop;
    private boolean dataChanged;

    private final OverScroller scroller;
    private VelocityTracker velocity;
    private final int touchSlop;
    private final int minFling;
    private final int maxFling;
    private float lastY;
    private boolean dragging;
    private int lastFlingY;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebind();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Any changed range drops and rebinds every row on screen, unlike the library, which
            // rebinds only the items in the range.
            rebind();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (positionStart < firstPosition) firstPosition += itemCount;
            rebind();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (positionStart < firstPosition) firstPosition = Math.max(positionStart, firstPosition - itemCount);
            rebind();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) adapter.observers.remove(observer);
        removeAllViews();
        shown.clear();
        pool.clear();
        adapter = newAdapter;
        if (adapter != null) adapter.observers.add(observer);
        firstPosition = 0;
        firstTop = 0;
        scroller.forceFinished(true);
        requestLayout();
    }

    /** Typed by the caller: the adapter set last, as the Adapter the caller expects. */
    @SuppressWarnings("unchecked")
    public <T extends Adapter> T getAdapter() {
        return (T) adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    /** Rows are measured one by one in any case; the flag changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Kept for the caller; changes show at once, without animation. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        invalidate();
    }

    /** Puts the row at position at the top of the list. */
    public void scrollToPosition(int position) {
        // The row always goes to the top, unlike LinearLayoutManager, which scrolls only as far as
        // needed to bring the row into view.
        scroller.forceFinished(true);
        firstPosition = Math.max(0, position);
        firstTop = 0;
        rebind();
    }

    private void rebind() {
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    // ---- measuring and laying out ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Like the library of its time: the list takes the space it is given and does not wrap its rows.
        setMeasuredDimension(chooseSize(widthSpec, Math.max(getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth())),
                chooseSize(heightSpec, Math.max(getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight())));
    }

    private static int chooseSize(int spec, int min) {
        return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? min : MeasureSpec.getSize(spec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Any non-null layout manager gives the same vertical list, and none of its settings are
        // read, unlike the library, where the layout manager places the rows.
        if (adapter == null || layoutManager == null) {
            recycleAll();
            return;
        }
        if (dataChanged) {
            recycleAll();
            dataChanged = false;
        }
        int count = adapter.getItemCount();
        if (firstPosition >= count) {
            firstPosition = Math.max(0, count - 1);
            firstTop = 0;
        }
        // Rows already on screen keep their order; they are measured again and stacked from firstTop.
        int edge = getPaddingTop() + firstTop;
        for (ViewHolder holder : shown) {
            measureRow(holder.itemView);
            edge = placeRow(holder.itemView, edge, true);
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        fillBelow(bottom);
        if (!shown.isEmpty() && lastPosition() == count - 1 && bottomOf(last()) < bottom) {
            offsetRows(bottom - bottomOf(last()));
        }
        fillAbove(top);
        if (!shown.isEmpty() && firstPosition == 0 && topOf(first()) > top) {
            offsetRows(top - topOf(first()));
            fillBelow(bottom);
        }
        recycleOutside();
        rememberTop();
    }

    private void fillBelow(int limit) {
        int count = adapter.getItemCount();
        if (shown.isEmpty() && firstPosition < count) {
            addRow(firstPosition, true, getPaddingTop() + firstTop);
        }
        while (!shown.isEmpty() && lastPosition() < count - 1 && bottomOf(last()) < limit) {
            addRow(lastPosition() + 1, true, bottomOf(last()));
        }
    }

    private void fillAbove(int limit) {
        while (!shown.isEmpty() && firstPosition > 0 && topOf(first()) > limit) {
            firstPosition--;
            addRow(firstPosition, false, topOf(first()));
        }
    }

    /** Binds a holder for position and puts its row with its top (atEnd) or its bottom at edge. */
    private void addRow(int position, boolean atEnd, int edge) {
        // Every holder is created with view type 0, and any pooled holder may be reused for any
        // position, unlike the library, which asks getItemViewType and keeps a separate pool for
        // each type.
        ViewHolder holder = pool.isEmpty() ? adapter.onCreateViewHolder(this, 0) : pool.remove(pool.size() - 1);
        adapter.onBindViewHolder(holder, position);
        View row = holder.itemView;
        ViewGroup.LayoutParams p = row.getLayoutParams();
        LayoutParams lp = p == null ? generateDefaultLayoutParams()
                : checkLayoutParams(p) ? (LayoutParams) p : generateLayoutParams(p);
        if (atEnd) {
            shown.add(holder);
            addViewInLayout(row, -1, lp, true);
        } else {
            shown.add(0, holder);
            addViewInLayout(row, 0, lp, true);
        }
        measureRow(row);
        placeRow(row, edge, atEnd);
    }

    private void measureRow(View row) {
        LayoutParams lp = (LayoutParams) row.getLayoutParams();
        int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        row.measure(widthSpec, heightSpec);
    }

    /** Lays the row out with its outer top (down) or outer bottom (up) at edge; returns its far outer edge. */
    private int placeRow(View row, int edge, boolean down) {
        LayoutParams lp = (LayoutParams) row.getLayoutParams();
        int height = row.getMeasuredHeight();
        int top = down ? edge + lp.topMargin : edge - lp.bottomMargin - height;
        int left = getPaddingLeft() + lp.leftMargin;
        row.layout(left, top, left + row.getMeasuredWidth(), top + height);
        return down ? top + height + lp.bottomMargin : top - lp.topMargin;
    }

    private void offsetRows(int dy) {
        for (ViewHolder holder : shown) holder.itemView.offsetTopAndBottom(dy);
    }

    private void recycleOutside() {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        while (shown.size() > 1 && bottomOf(first()) <= top) {
            recycle(shown.remove(0));
            firstPosition++;
        }
        while (shown.size() > 1 && topOf(last()) >= bottom) {
            recycle(shown.remove(shown.size() - 1));
        }
    }

    private void recycleAll() {
        for (ViewHolder holder : shown) recycle(holder);
        shown.clear();
    }

    private void recycle(ViewHolder holder) {
        removeViewInLayout(holder.itemView);
        pool.add(holder);
    }

    private void rememberTop() {
        if (!shown.isEmpty()) firstTop = topOf(first()) - getPaddingTop();
    }

    private View first() {
        return shown.get(0).itemView;
    }

    private View last() {
        return shown.get(shown.size() - 1).itemView;
    }

    private int lastPosition() {
        return firstPosition + shown.size() - 1;
    }

    private static int topOf(View row) {
        return row.getTop() - ((LayoutParams) row.getLayoutParams()).topMargin;
    }

    private static int bottomOf(View row) {
        return row.getBottom() + ((LayoutParams) row.getLayoutParams()).bottomMargin;
    }

    /** Moves the content up by dy pixels (down when negative) as far as the rows allow; returns the distance moved. */
    private int scrollRows(int dy) {
        if (adapter == null || shown.isEmpty() || dy == 0 || dataChanged) return 0;
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (dy > 0) {
            fillBelow(bottom + dy);
            if (lastPosition() == adapter.getItemCount() - 1) dy = Math.min(dy, Math.max(0, bottomOf(last()) - bottom));
        } else {
            fillAbove(top + dy);
            if (firstPosition == 0) dy = Math.max(dy, Math.min(0, topOf(first()) - top));
        }
        if (dy != 0) {
            offsetRows(-dy);
            recycleOutside();
            fillBelow(bottom);
            fillAbove(top);
            rememberTop();
            invalidate();
        }
        return dy;
    }

    // ---- touch scrolling ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                scroller.forceFinished(true);
                velocity.clear();
                velocity.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev.getY());
                if (dragging) {
                    int dy = (int) (lastY - ev.getY());
                    if (dy != 0) {
                        scrollRows(dy);
                        lastY -= dy;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                endDrag(dragging);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(ev);
    }

    private void startDragIfMoved(float y) {
        if (!dragging && Math.abs(y - lastY) > touchSlop) {
            dragging = true;
            lastY = y;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDrag(boolean fling) {
        if (fling && velocity != null) {
            velocity.computeCurrentVelocity(1000, maxFling);
            int vy = (int) velocity.getYVelocity();
            if (Math.abs(vy) > minFling) {
                lastFlingY = 0;
                scroller.fling(0, 0, 0, -vy, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                postInvalidateOnAnimation();
            }
        }
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int dy = y - lastFlingY;
            lastFlingY = y;
            if (scrollRows(dy) != dy) {
                scroller.forceFinished(true);
            } else if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) decoration.onDraw(canvas, this, state);
    }

    // ---- layout params of the rows ----

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // ---- adapter, holders and helpers ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<AdapterDataObserver> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeChanged(positionStart, itemCount);
        }

        public final void notifyItemInserted(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeInserted(position, 1);
        }

        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onItemRangeRemoved(position, 1);
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // A null or already registered observer is simply added here, unlike the library,
            // whose observable throws for both.
            observers.add(observer);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }
    }

    /** Lays the rows out; the list stacks them vertically (see LinearLayoutManager). */
    public abstract static class LayoutManager {
    }

    /**
     * Only onDraw is called here, and nothing is drawn over the rows; unlike the library,
     * decorations add no item offsets, so rows get no extra space.
     */
    public abstract static class ItemDecoration {
        /** Drawn under the rows. */
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public static class State {
    }
}
