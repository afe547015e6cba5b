package com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;

/**
 * Custom wheel picker wrapper that provides custom item layout
 * with icon and text, plus a centered separator bar
 */
public class CustomWheelPickerView extends BaseWheelPickerView {

    /**
     * Field initializers run after super() returns, so the adapter is already non-null when
     * configure runs.
     */
    public WheelPickerAdapter adapter = new WheelPickerAdapter();

    public CustomWheelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        configure();
    }

    private View createSeparatorView() {
        // The separator view is added as a child view of the wheel picker
        // It overlaps the center item position
        View separator = new View(getContext());
        separator.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selection_wheel));
        return separator;
    }

    private void configure() {
        // Set adapter
        setAdapter(adapter);

        // Wheel picker wrapper whose items show an icon and text, with a centered selection band
        // behind them.
        View separatorView = createSeparatorView();

        // Add separator view to the wheel picker so it stays within the picker area
        addView(separatorView, 0);

        // Get the layout params from the separator view after adding it
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) separatorView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Band is 40 dp tall, full width and centered vertically.
        layoutParams.height = AppUtils.dpToPixels(40);
        layoutParams.gravity = Gravity.CENTER_VERTICAL; // Position at center
    }

    /**
     * Data class for items in the wheel picker
     */
    public static class PickerItem {
        /**
         * Only icon and title are displayed by PickerItemViewHolder.
         */
        public String key;
        public Drawable icon;
        public String title;

        public PickerItem(String key, Drawable icon, String title) {
            this.key = key;
            this.icon = icon;
            this.title = title;
        }
    }
}
