/*
 * Feeds a RecyclerView of onboarding feature rows from four parallel lists that share one index:
 * titles, descriptions, details and icon resource ids. onCreateViewHolder inflates one row layout,
 * and the holder looks up its five views once. onBindViewHolder casts the holder and passes it to
 * bindItem, which styles row 0 as a large two-font header with a visible subtitle and every other
 * row as a plain 16sp title with no subtitle. The item count comes from titles alone, so the other
 * three lists must be at least as long.
 */
package app.onboarding;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.R;

import app.chart2.TypefaceSpan;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

public class FeatureListAdapter extends RecyclerView.Adapter {

    private final List descriptions;
    private final List details;
    private final List icons;
    private final List titles;

    public FeatureListAdapter(List titles, List descriptions, List details, List icons) {
        this.titles = titles;
        this.descriptions = descriptions;
        this.details = details;
        this.icons = icons;
    }

    /**
     * Rows are recycled, so both branches set the title size, typeface and subtitle visibility;
     * otherwise a reused header row would keep its 28sp style. Entries in titles and descriptions
     * must be CharSequence and icons must hold Integer ids, or the casts throw ClassCastException.
     */
    public void bindItem(FeatureViewHolder holder, int index) {
        if (index == 0) {
            // First item: title split into two font styles
            Typeface arsBold = ResourcesCompat.getFont(holder.title.getContext(), R.font.ars_bold);
            Typeface arsStandard = ResourcesCompat.getFont(holder.title.getContext(), R.font.ars_light);
            SpannableStringBuilder ssb = new SpannableStringBuilder((CharSequence) titles.get(index));
            // The spans cover characters 0 to 4 and 4 to 12, so the first title needs at least 12
            // characters or setSpan throws. Any text past index 12 uses only the view typeface set
            // below.
            ssb.setSpan(new TypefaceSpan(arsBold), 0, 4, 0);
            ssb.setSpan(new TypefaceSpan(arsStandard), 4, 12, 0);
            holder.title.setText(ssb);
            holder.title.setTypeface(ResourcesCompat.getFont(holder.title.getContext(), R.font.ars_bold));
            holder.title.setTextSize(28.0f);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText((CharSequence) descriptions.get(index));
        } else {
            holder.title.setText((CharSequence) titles.get(index));
            holder.title.setTypeface(ResourcesCompat.getFont(holder.title.getContext(), R.font.ars_standard));
            holder.title.setTextSize(16.0f);
            holder.subtitle.setVisibility(View.GONE);
        }
        holder.body.setText((CharSequence) details.get(index));
        // On every row, whatever its index, the container is hidden and the icon is shown.
        holder.container.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource((Integer) icons.get(index));
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeatureViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_item, parent, false));
    }

    @Override
    public int getItemCount() {
        List list = titles;
        // A null titles list gives zero rows instead of a NullPointerException.
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindItem((FeatureViewHolder) holder, index);
    }

    public static class FeatureViewHolder extends RecyclerView.ViewHolder {
        public TextView body;
        public ImageView icon;
        public RelativeLayout container;
        public TextView subtitle;
        public TextView title;

        public FeatureViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feature_title);
            subtitle = view.findViewById(R.id.feature_subtitle);
            body = view.findViewById(R.id.feature_body);
            icon = view.findViewById(R.id.feature_icon);
            container = view.findViewById(R.id.onboarding_feature_layout);
        }
    }
}
