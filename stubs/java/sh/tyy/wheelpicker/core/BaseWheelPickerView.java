// Stand-in for the wheelpicker library's BaseWheelPickerView: a vertical list whose centred row is the selected one; the listener hears scroll states and each settled selection.
package sh.tyy.wheelpicker.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class BaseWheelPickerView extends FrameLayout {
    public interface WheelPickerViewListener {
        void didSelectItem(BaseWheelPickerView picker, int index);

        void onScrollStateChanged(int state);

        final class DefaultImpls {
            private DefaultImpls() {
            }

            /** The default reaction to a scroll state: none. */
            public static void onScrollStateChanged(WheelPickerViewListener listener, int state) {
            }
        }
    }

    public abstract static class ViewHolder<Element> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBindData(Element data);
    }

    public abstract static class Adapter<Element, VH extends ViewHolder<Element>> extends RecyclerView.Adapter<VH> {
        private List<Element> values = Collections.emptyList();

        public List<Element> getValues() {
            return values;
        }

        public void setValues(List<Element> values) {
            this.values = values;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            holder.onBindData(values.get(position));
        }

        @Override
        public int getItemCount() {
            return values.size();
        }
    }

    /** Rows shown when the layout does not fix the height. */
    private static final int DEFAULT_VISIBLE_ROWS_DP = 5 * 40;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private WheelPickerViewListener listener;
    private int selectedIndex;

    public BaseWheelPickerView(Context context) {
        this(context, null);
    }

    public BaseWheelPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseWheelPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        snapHelper.attachToRecyclerView(recyclerView);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Pads the list by half its height less one row, so the first and last rows can reach the centre.
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            View row = recyclerView.getChildAt(0);
            int pad = row == null ? 0 : Math.max(0, (recyclerView.getHeight() - row.getHeight()) / 2);
            if (pad != recyclerView.getPaddingTop()) recyclerView.post(() -> {
                recyclerView.setPadding(0, pad, 0, pad);
                layoutManager.scrollToPositionWithOffset(selectedIndex, 0);
            });
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                if (listener != null) listener.onScrollStateChanged(state);
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                View centred = snapHelper.findSnapView(layoutManager);
                int index = centred == null ? selectedIndex : layoutManager.getPosition(centred);
                if (index == selectedIndex) return;
                selectedIndex = index;
                if (listener != null) listener.didSelectItem(BaseWheelPickerView.this, index);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = Math.round(DEFAULT_VISIBLE_ROWS_DP * getResources().getDisplayMetrics().density);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setWheelListener(WheelPickerViewListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        setSelectedIndex(index, false);
    }

    /** Centres the row; an animated move reports the selection when it settles. */
    public void setSelectedIndex(int index, boolean animated) {
        if (!animated) {
            selectedIndex = index;
            layoutManager.scrollToPositionWithOffset(index, 0);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(index);
        layoutManager.startSmoothScroll(scroller);
    }
}
