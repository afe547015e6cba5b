/*
 * Shows the dialog's predictions in a RecyclerView list and passes the index of a tapped row back
 * to the dialog. setPredictions copies the given list and refreshes every row; binding puts the
 * row text in place and attaches a click handler that forwards the row position to the listener
 * set by the dialog.
 */
package app.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.R;

import java.util.ArrayList;
import java.util.List;

public class PlacePredictionAdapter extends RecyclerView.Adapter {

    private final String tag = "PlacePredictionAdapter";
    /**
     * Holds a copy of the rows, so later changes to the caller's list appear only after the next
     * setPredictions.
     */
    private final List<LocationsChooserDialog.Prediction> items = new ArrayList<>();
    private PredictionClickListener clickListener;

    public PlacePredictionAdapter() {
    }

    interface PredictionClickListener {

        void onPredictionClick(int index);
    }

    /**
     * Taps are dropped while no listener is set; the view argument is not used.
     */
    private void handleItemClick(int position, View itemView) {
        if (clickListener != null) {
            clickListener.onPredictionClick(position);
        }
    }

    public void bindPrediction(PredictionViewHolder holder, int position) {
        holder.setPredictionText(items.get(position).text);
        // The position is captured at bind time, and a full refresh rebinds every row, so the
        // index stays in step with the dialog's list.
        holder.itemView.setOnClickListener(itemView -> this.handleItemClick(position, itemView));
    }

    public PredictionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, since RecyclerView adds the row itself.
        return new PredictionViewHolder(inflater.inflate(R.layout.item_location_prediction, parent, false));
    }

    public int getItemCount() {
        return items.size();
    }

    public void setClickListener(PredictionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Clears and copies, then redraws everything; an empty list empties the view.
     */
    public void setPredictions(List<LocationsChooserDialog.Prediction> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public static class PredictionViewHolder extends RecyclerView.ViewHolder {

        private final TextView predictionText;

        public PredictionViewHolder(View itemView) {
            super(itemView);
            predictionText = itemView.findViewById(R.id.locationText);
        }

        public void setPredictionText(String text) {
            predictionText.setText(text);
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPrediction((PredictionViewHolder) holder, position);
    }
}
