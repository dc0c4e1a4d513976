// Replacement of the recyclerview-fastscroll library (com.futuremind): a bar beside a
// RecyclerView; its handle follows the list, dragging it scrolls the list and shows the
// adapter's section title (SectionTitleProvider) in a bubble.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.viewprovider.DefaultScrollerViewProvider;

public class FastScroller extends FrameLayout {
    private RecyclerView recyclerView;
    private View handle;
    private TextView bubble;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            if (!dragging && range > 0) moveTo((float) rv.computeVerticalScrollOffset() / range);
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only FrameLayout reads the attributes; the library's own attributes for colours and
        // orientation are ignored, so this bar is always vertical.
        setClipChildren(false);
        setViewProvider(new DefaultScrollerViewProvider());
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Accepts only the default provider, where the library takes any ScrollerViewProvider
     * subclass.
     */
    public void setViewProvider(DefaultScrollerViewProvider viewProvider) {
        removeAllViews();
        bubble = viewProvider.provideBubbleView(this);
        handle = viewProvider.provideHandleView(this);
        addView(bubble);
        addView(handle);
    }

    private void moveTo(float fraction) {
        float y = Math.max(0f, Math.min(1f, fraction)) * (getHeight() - handle.getHeight());
        handle.setY(y);
        bubble.setY(y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        int action = event.getActionMasked();
        if (adapter == null || adapter.getItemCount() == 0
                || action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - 32 * getResources().getDisplayMetrics().density) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        float fraction = (event.getY() - handle.getHeight() / 2f) / Math.max(1, getHeight() - handle.getHeight());
        moveTo(fraction);
        int position = Math.round(Math.max(0f, Math.min(1f, fraction)) * (adapter.getItemCount() - 1));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
            bubble.setVisibility(VISIBLE);
        }
        return true;
    }
}
