/*
 * Binds a list of ChartItem objects to rows of an inflated layout, one item per row. Each row gets
 * the item's image resource and its description and location text. The caller passes the row
 * layout, which must contain the views image_large, description and location.
 */
package app.chart2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calranex.timepassages.R;

import java.util.List;

public class ChartItemAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResourceId;
    private final List items;
    public ChartItemAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }
    @Override
    public int getCount(){
        // A null list reports zero rows, so the superclass is never asked to size a missing list.
        if (items == null) return 0; else return super.getCount();
    }
    @Override
    public View getView(int rowIndex, View convertView, ViewGroup parent){  // Called for each row
        View rowView = null;
        // A new row is inflated only when no recycled view is offered. A recycled row keeps its
        // old contents, so every view below must be set again on each call.
        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
        } else rowView = convertView;
        // Every element must be a ChartItem, or this cast throws ClassCastException.
        ChartItem item = (ChartItem)items.get(rowIndex);
        int imageId = item.imageId;
        String description = item.description;
        String location = item.location;
        ImageView imageView = (ImageView) rowView.findViewById(R.id.image_large);
        // imageId must be a valid drawable resource id for setImageResource.
        imageView.setImageResource(imageId);   // Stuff in the data
        TextView txtTitle = (TextView) rowView.findViewById(R.id.description);
        txtTitle.setText(description);
        TextView txtLocation = (TextView) rowView.findViewById(R.id.location);
        txtLocation.setText(location);
        return rowView;
    }
}
