/*
 * Binds a list of ImageInfo objects to rows of an inflated layout. Each row shows only the item's
 * image and its description, which goes into the image_title view. It follows the same
 * row-recycling pattern as ChartItemAdapter.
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

import app.model.ImageInfo;

import java.util.List;

public class ImageOnlyAdapter extends ArrayAdapter {
    private final Context context;
    private final int layoutResourceId;
    private List items;
    public ImageOnlyAdapter(Context context, int layoutResourceId, List items) {
        super(context, layoutResourceId, items);
        this.items = items;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount(){
        // A null list gives zero rows instead of letting the superclass size a missing list.
        if (items == null) return 0; else return super.getCount();
    }
    @Override
    public View getView(int rowIndex, View convertView, ViewGroup parent){  // Called for each row
        View rowView = null;
        // A row is inflated only when no recycled view is offered. Reused rows are fully
        // overwritten below.
        if (convertView == null) {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
        } else rowView = convertView;
        // Every element must be an ImageInfo, or this cast throws ClassCastException.
        ImageInfo item = (ImageInfo)items.get(rowIndex);
        int imageId = item.imageId;
        String description = item.description;
        ImageView imageView = (ImageView) rowView.findViewById(R.id.image_large);
        imageView.setImageResource(imageId);   // Stuff in the data
        TextView txtTitle = (TextView) rowView.findViewById(R.id.image_title);
        txtTitle.setText(description);
        return rowView;
    }
}
