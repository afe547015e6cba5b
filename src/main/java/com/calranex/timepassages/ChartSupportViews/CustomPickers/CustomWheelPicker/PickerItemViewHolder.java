/*
 * Binds one wheel row to a PickerItem. The constructor looks up the title and icon views once from
 * the inflated row, and each bind call copies that item's title and drawable into them.
 */
package com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calranex.timepassages.R;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;

/**
 * Custom view holder for wheel picker items
 */
public class PickerItemViewHolder extends BaseWheelPickerView.ViewHolder {

    TextView titleView;
    ImageView iconView;

    public PickerItemViewHolder(@NonNull View view) {
        super(view);
        titleView = view.findViewById(R.id.output_string);
        iconView = view.findViewById(R.id.icon_view);
    }

    @Override
    public void onBindData(Object item) {
        // The wheel hands items over as Object, so anything other than a PickerItem fails this
        // cast with a ClassCastException.
        bind((CustomWheelPickerView.PickerItem) item);
    }

    public void bind(CustomWheelPickerView.PickerItem item) {
        titleView.setText(item.title);
        iconView.setImageDrawable(item.icon);
    }
}
