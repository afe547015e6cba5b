/*
 * Binds a list of ImageInfo items to rows that hold a title and an icon, and reports row taps by
 * position to one listener set from outside. The caller sets the listener and the items, and each
 * bind attaches a click handler that carries the row's position.
 */
package app.horoscope;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ImageInfo;

import com.calranex.timepassages.R;

import java.util.ArrayList;
import java.util.List;

public class TransitAdapter extends RecyclerView.Adapter {

    /**
     * Receives the tapped row's position, which HoroscopeDetailsFragment uses as an index into its
     * own list.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    private List items = new ArrayList();
    private OnItemClickListener clickListener;

    private void onItemClicked(int position, View v) {
        // Taps made before a listener is set are ignored.
        if (clickListener != null)
           clickListener.onItemClick(position);
    }

    static class TransitViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView image;

        TransitViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.horoscpetransitTitle);
            image = itemView.findViewById(R.id.horoscopetransitIcon);
        }

        public void bind(ImageInfo model) {
            title.setText(model.description);
            image.setImageResource(model.imageId);
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is read when the row is bound and captured in the click handler, so a tap
        // reports the position the row had at bind time.
        int p = holder.getAbsoluteAdapterPosition();

        // The cast holds because onCreateViewHolder only creates TransitViewHolder.
        TransitViewHolder idx = (TransitViewHolder)holder;
        idx.bind((ImageInfo)items.get(p));

        idx.itemView.setOnClickListener(v -> onItemClicked(p,v));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.horoscope_transit_item, parent, false);
        TransitViewHolder vh = new TransitViewHolder(view);
        return vh;
    }


}
