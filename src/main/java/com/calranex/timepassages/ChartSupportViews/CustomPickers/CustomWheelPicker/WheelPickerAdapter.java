/*
 * Creates the rows for the custom wheel picker. Each new row is inflated from the
 * wheel_picker_item layout and wrapped in a PickerItemViewHolder, which then receives its item
 * through onBindData.
 */
package com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.calranex.timepassages.R;

import sh.tyy.wheelpicker.core.BaseWheelPickerView;

/**
 * Adapter with custom view holder
 */
public class WheelPickerAdapter extends BaseWheelPickerView.Adapter {

    @NonNull
    @Override
    public PickerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the wheel itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wheel_picker_item, parent, false);
        return new PickerItemViewHolder(view);
    }
}
