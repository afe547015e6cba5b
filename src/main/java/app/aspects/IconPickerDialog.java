/*
 * Shows a bottom sheet with three horizontal icon strips, each cell an image with its name. The
 * first strip lists a fixed array of planets and points, the second lists
 * AstroConstants.zodiacSigns, and the third lists AstroConstants.aspectNames. Each builder
 * resolves an image name through AppUtils and then a drawable id, and skips any entry whose image
 * name is null. One IconAdapter class serves all three strips, and the done button dismisses the
 * sheet.
 */
package app.aspects;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart2.AppUtils;
import app.model.AstroConstants;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The host layout may omit any of the three pickers; a strip whose view id is not found is simply
 * not filled.
 */
public class IconPickerDialog extends BottomSheetDialogFragment {


  /**
   * Making the parent container transparent lets the sheet layout's own background and shape show
   * instead of the container's default background.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((View) requireView().getParent())
            .setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.chip_picker_right, container, false);

    ImageView done = v.findViewById(R.id.doneButton);
    done.setBackgroundResource(android.R.color.transparent);
    done.setOnClickListener(this::onCloseClick);
    RecyclerView rv;


    // planets
    rv = v.findViewById(R.id.planetPicker);
    if (rv != null) {
      List<IconItem> items = buildPlanetItems();
      rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
      IconPickerDialog.IconAdapter adapter = new IconPickerDialog.IconAdapter(getActivity(), items);
      rv.setAdapter(adapter);
    }

    // points
    rv = v.findViewById(R.id.pointPicker);
    // The R.id.pointPicker strip is filled from buildPointItems, which returns zodiac signs.
    if (rv != null) {
      List<IconItem> items = buildPointItems();
      rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
      IconPickerDialog.IconAdapter adapter = new IconPickerDialog.IconAdapter(getActivity(), items);
      rv.setAdapter(adapter);
    }

    // aspects
    rv = v.findViewById(R.id.aspectPicker);
    if (rv != null) {
      // The R.id.aspectPicker strip is filled from buildSignItems, which returns aspect names.
      List<IconItem> items = buildSignItems();
      rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
      IconPickerDialog.IconAdapter adapter = new IconPickerDialog.IconAdapter(getActivity(), items);
      rv.setAdapter(adapter);
    }

    return v;
  }

  private List<IconItem> buildPlanetItems() {
    List<IconItem> items = new ArrayList<>();
    String[] planets = {"Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn",
            "Uranus", "Neptune", "Pluto", "Chiron", "Ceres", "Pallas", "Juno", "Vesta", "P Fort",
            "Pholus", "Nessus", "Chariklo", "Eris", "MakeMake", "Haumea", "Lilith", "Vertex",
            "N Node", "S Node", "Ascendant", "Midheaven"};

    for (String name:planets) {
      String imgName = AppUtils.getPlanetImageId(name);
      // A name with no image mapping is left out of the strip. A mapped name whose drawable does
      // not exist still gets a cell, with the id returned by getIdentifier.
      if (imgName != null) {
        int imgId = getResources().getIdentifier(imgName, "drawable", requireActivity().getPackageName());
        items.add(new IconItem(name, imgId));
      }
    }

    return items;
  }

  private List<IconItem> buildPointItems() {
    List<IconItem> items = new ArrayList<>();

    for (String name:AstroConstants.zodiacSigns) {
      String imgName = AppUtils.getSignKey(name);
      if (imgName != null) {
        int imgId = getResources().getIdentifier(imgName, "drawable", requireActivity().getPackageName());
        items.add(new IconItem(name, imgId));
      }
    }

    return items;
  }

  /**
   * Despite its name, this builder iterates the aspect names and looks up aspect images.
   */
  private List<IconItem> buildSignItems() {
    List<IconItem> items = new ArrayList<>();

    for (String name:AstroConstants.aspectNames) {
      String imgName = AppUtils.getAspectImageId(name);
      if (imgName != null) {
        int imgId = getResources().getIdentifier(imgName, "drawable",
                Objects.requireNonNull(requireActivity()).getPackageName());
        items.add(new IconItem(name, imgId));
      }
    }

    return items;
  }

  private void onCloseClick(View v) {
    this.dismiss();
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = this.getDialog();
    Objects.requireNonNull(dialog);
    Window window = dialog.getWindow();
    if (window != null) {
      WindowManager.LayoutParams params = window.getAttributes();
      // A dim amount of zero, together with the dim flag, keeps the content behind the sheet at
      // full brightness.
      params.dimAmount = 0.0f;

      params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
      window.setAttributes(params);
    }
  }

  /**
   * Binds a fixed list of IconItem entries to icon_cell views; it only shows each image and label
   * and sets no tap handling on the cells.
   */
  public static class IconAdapter extends RecyclerView.Adapter<IconPickerDialog.IconAdapter.IconViewHolder> {
    private final List<IconItem> items;
    private final LayoutInflater inflater;

    IconAdapter(Context ctx, List<IconItem> items) {
      this.inflater = LayoutInflater.from(ctx);
      this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull IconPickerDialog.IconAdapter.IconViewHolder holder, int pos) {
      holder.bind(items.get(pos).resId, items.get(pos).name);
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View v = inflater.inflate(R.layout.icon_cell, parent, false);
      return new IconViewHolder(v);
    }

    @Override
    public int getItemCount() {
      // A null list counts as zero items, so the strip is empty rather than failing.
      return items == null ? 0 : items.size();
    }


    /**
     * ViewHolder for an icon with a label.
     */
    public static class IconViewHolder extends RecyclerView.ViewHolder {
      private final ImageView icon;
      private final TextView label;

      public IconViewHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        label = itemView.findViewById(R.id.label);
      }

      public void bind(@DrawableRes int iconRes, String text) {
        icon.setImageResource(iconRes);
        label.setText(text);
      }
    }
  }

  /**
   * Pairs a display name with its resolved drawable id; both are fixed when the item is created.
   */
  static class IconItem {
    final int resId;
    final String name;

    IconItem(String name, int resId) {
      this.name = name;
      this.resId = resId;
    }
  }
}
