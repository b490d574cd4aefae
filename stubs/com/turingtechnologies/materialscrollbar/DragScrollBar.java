// Stand-in for materialscrollbar's DragScrollBar (com.turingtechnologies.materialscrollbar, not
// served): a thin bar beside a list that shows where the list stands and scrolls it when dragged.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stands for DragScrollBar of MaterialScrollBar (com.turingtechnologies.materialscrollbar; not
 * served): a thin bar beside a RecyclerView whose handle shows the scroll position and, when
 * dragged, scrolls the list to the matching item.
 */
public class DragScrollBar extends View {
    private final Paint handlePaint = new Paint();
    private final RecyclerView.OnScrollListener redraw = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };
    private RecyclerView recyclerView;

    public DragScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setColor(0x80808080);
    }

    public DragScrollBar setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.removeOnScrollListener(redraw);
        recyclerView.addOnScrollListener(redraw);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null) return;
        int range = recyclerView.computeVerticalScrollRange();
        int extent = recyclerView.computeVerticalScrollExtent();
        if (range <= extent) return;
        float handle = Math.max(getHeight() * (float) extent / range, getWidth());
        float top = (getHeight() - handle) * recyclerView.computeVerticalScrollOffset() / (range - extent);
        canvas.drawRect(0, top, getWidth(), top + handle, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float fraction = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
            recyclerView.scrollToPosition(Math.round(fraction * (recyclerView.getAdapter().getItemCount() - 1)));
            return true;
        }
        return action == MotionEvent.ACTION_UP;
    }
}
