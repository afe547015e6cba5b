// Stand-in for the wheelpicker library's TextWheelAdapter: shows each Item's text in a centred row, dimmed when the item is disabled.
package sh.tyy.wheelpicker.core;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class TextWheelAdapter extends BaseWheelPickerView.Adapter<TextWheelPickerView.Item, TextWheelAdapter.TextWheelViewHolder> {
    @Override
    public TextWheelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        int rowHeight = Math.round(40 * parent.getResources().getDisplayMetrics().density);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        return new TextWheelViewHolder(text);
    }

    public static class TextWheelViewHolder extends BaseWheelPickerView.ViewHolder<TextWheelPickerView.Item> {
        TextWheelViewHolder(TextView itemView) {
            super(itemView);
        }

        @Override
        public void onBindData(TextWheelPickerView.Item data) {
            ((TextView) itemView).setText(data.getText());
            itemView.setAlpha(data.isEnabled() ? 1f : 0.4f);
        }
    }
}
