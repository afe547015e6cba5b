// Stand-in for the wheelpicker library's TextWheelPickerView: a wheel of text rows, each an Item.
package sh.tyy.wheelpicker.core;

import android.content.Context;
import android.util.AttributeSet;

public class TextWheelPickerView extends BaseWheelPickerView {
    public static class Item {
        private final String id;
        private final CharSequence text;
        private final boolean isEnabled;

        public Item(String id, CharSequence text, boolean isEnabled) {
            this.id = id;
            this.text = text;
            this.isEnabled = isEnabled;
        }

        public String getId() {
            return id;
        }

        public CharSequence getText() {
            return text;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }

    public TextWheelPickerView(Context context) {
        super(context);
    }

    public TextWheelPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextWheelPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
