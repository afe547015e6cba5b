/*
 * Builds the editor state from the fragment arguments in onCreate and binds the views in
 * onCreateView. Each field opens a dialog or sheet that targets this fragment with a request code,
 * so onActivityResult writes the choice into chart and redraws the fields. Save validates chart
 * and sends it through NatalChartTask, whose reply reaches handleNatalResponse via handler. A
 * successful reply copies the server values, stores the chart and any picked photo, starts the
 * interpretation load and closes. storedChart stays as the pre-edit snapshot, so storeChart can
 * tell an add from a replace and clean up rows and files left under an old id.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.NatalChartTask;
import app.chart2.ResultListener;
import app.location.LocationsChooserDialog;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.onboarding.UserDataResetter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The natal chart editor: name, birth date, birth time or unknown time, birth place, category,
 * house system, daylight override and photo. Args "type" (NewChart or EditChart), "callerId" (Me
 * or Charts) and, for EditChart, "chartAsJson". Save makes or updates the chart through
 * NatalChartTask and stores it; every close reports "EditChart" with the caller id.
 */
public class ChartEditFragment extends Fragment {
    private final String tag = "ChartEditFragment";
    /**
     * Set in onAttach from the host activity; it gets "locationChooser" before the place dialog
     * opens and "EditChart" on every close.
     */
    private ResultListener listener;
    /**
     * Assigned in onCreateView from getActivity, so it is null until the view exists; the save,
     * reply and photo paths all depend on it.
     */
    private Context context;
    /**
     * Singleton fetched in onCreate; it supplies the localized category and house-system names and
     * has chartsDirty set after a store.
     */
    private SharedData sharedData;
    /**
     * "Me" makes a new chart the default user and lets close switch to the Me tab.
     */
    private String callerId;
    /** The chart as stored before this edit; null for a new chart. */
    private ChartStructure storedChart;
    /**
     * The working chart the views and dialogs edit; for an edit it is built from storedChart with
     * the ChartStructure copy constructor.
     */
    private ChartStructure chart;
    /** Set once the daylight sheet changed dayLight/lmtOverride, so the update sends the override. */
    private boolean dstOverride = false;
    /** A picked photo, written to the files dir only once the chart is saved and has its id. */
    private String photoBase64;
    private View rootView;
    private EditText firstNameView, lastNameView;
    private Spinner categoryView, houseView;
    /**
     * NatalChartTask posts its reply through this handler; handleNatalResponse always returns
     * true, marking every message as handled.
     */
    private final Handler handler = new Handler(this::handleNatalResponse);

    /**
     * Sets no arguments, so the caller must supply "type" and "callerId" before onCreate, where
     * requireArguments throws if there are none.
     */
    public static ChartEditFragment newInstance() {
        return new ChartEditFragment();
    }

    private void onDateClicked(View v) {
        BirthDatePickerDialog dialog = new BirthDatePickerDialog();
        Bundle args = new Bundle();
        // Unset parts are passed as -1, as onActivityResult stores them.
        args.putInt("birthYear", chart.birthYear);
        args.putInt("birthMonth", chart.birthMonth);
        args.putInt("birthDay", chart.birthDay);
        args.putString("Title", getString(R.string.edit_chart_birth_date));
        showDialog(dialog, args, 108);
    }

    private void onTimeClicked(View v) {
        BirthTimePickerDialog dialog = new BirthTimePickerDialog();
        Bundle args = new Bundle();
        args.putInt("birthHour", chart.birthHour);
        args.putInt("birthMinute", chart.birthMinute);
        showDialog(dialog, args, 109);
    }

    private void onPlaceClicked(View v) {
        LocationsChooserDialog dialog = new LocationsChooserDialog();
        Bundle args = new Bundle();
        args.putString("Title", getString(R.string.edit_chart_birth_place));
        // A null or empty city opens the chooser in "NewChart" mode; otherwise it opens in
        // "EditLocation" mode with the current country, state and city preselected.
        if (chart.birthCity == null || chart.birthCity.isEmpty()) {
            args.putString("type", "NewChart");
        } else {
            args.putString("type", "EditLocation");
            args.putString("currentCountry", chart.birthCountry);
            args.putString("currentState", chart.birthState);
            args.putString("currentCity", chart.birthCity);
        }
        // The listener is told before the dialog is shown.
        listener.onResult("locationChooser", callerId);
        showDialog(dialog, args, 104);
    }

    private void onDaylightClicked(View v) {
        DaylightOverrideSheet sheet = new DaylightOverrideSheet();
        Bundle args = new Bundle();
        args.putBoolean("dayLight", chart.dayLight);
        args.putBoolean("lmtOverride", chart.lmtOverride);
        showDialog(sheet, args, 116);
    }

    private void onPhotoClicked(View v) {
        PhotoOptionsSheet sheet = new PhotoOptionsSheet();
        Bundle args = new Bundle();
        // true when either a newly picked photo or a stored photo file exists, so the sheet can
        // offer removing it.
        args.putBoolean("deleting", photoBase64 != null || hasStoredPhoto());
        showDialog(sheet, args, 115);
    }

    private void showDialog(DialogFragment dialog, Bundle args, int requestCode) {
        dialog.setArguments(args);
        // The target fragment and request code route the dialog's result back into this fragment's
        // onActivityResult, where the code picks the case.
        dialog.setTargetFragment(this, requestCode);
        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Checks name, date, time (unless unknown) and place in that order; the first one missing is
     * shown and nothing is sent.
     */
    private void onSaveClicked(View v) {
        // The text and spinner values are copied into chart first, so both the checks and the task
        // see the current input.
        chart.firstName = firstNameView.getText().toString().trim();
        chart.lastName = lastNameView.getText().toString().trim();
        // getSelectedItem is the localized name shown in the spinner, so chart.category and
        // houseCalc hold localized names, the same form bindChoices matches against.
        chart.category = (String) categoryView.getSelectedItem();
        chart.houseCalc = (String) houseView.getSelectedItem();
        // Holds the string resource id of the first missing field; 0 means nothing is missing,
        // since resource ids are never 0.
        int missing = 0;
        if (chart.firstName.isEmpty()) missing = R.string.edit_chart_name_missing;
        else if (chart.birthYear == -1) missing = R.string.edit_chart_date_missing;
        else if (!chart.sunRise && chart.birthHour == -1) missing = R.string.edit_chart_time_missing;
        else if (chart.birthCity == null || chart.birthCity.isEmpty()) missing = R.string.edit_chart_place_missing;
        if (missing != 0) {
            AppUtils.showToast(getString(missing));
        } else if (!AppUtils.isNetworkConnected(context)) {
            AppUtils.showToast(getString(R.string.no_internet_connection));
        } else {
            // storedChart being non-null tells the task this is an update, and dstOverride is true
            // only after the daylight sheet applied a change.
            new NatalChartTask(context, storedChart != null, false, dstOverride, chart.chartId, chart, null, handler).execute();
        }
    }

    /**
     * The reply of makeNatalChart (request 10). On success the chart is stored under the id the
     * server returns; when an edit changes the id, sub-charts are repointed and the old row and
     * image removed, as NatalProfileFragment does for a recalculation.
     */
    private boolean handleNatalResponse(Message msg) {
        String response = msg.getData().getString("httpResponse");
        String params = msg.getData().getString("TPParams");
        // An empty or blank reply, or one for any request other than 10, ends with a logged error
        // and the server-error toast.
        if (response == null || response.trim().equals("") || msg.getData().getInt("httpRequest") != 10) {
            AppUtils.logError(context, tag, "Unknown Error processing natal response", " for params:" + params + " Response: " + response, null);
            AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
            return true;
        }
        try {
            JSONObject reply = new JSONObject(response);
            switch (reply.getInt("status")) {
                case 0:
                    // The subscription level defaults to 0 when the reply omits it.
                    AppUtils.updateSyncState(context, reply.optInt("subscription_level", 0));
                    JSONObject value = reply.getJSONObject("value");
                    String chartImage = value.getString("chart_image");
                    // An empty image or the literal string "null" as the chart JSON counts as a
                    // bad reply, and nothing is stored.
                    if (chartImage.equals("") || value.getString("chart_json").equals("null")) {
                        AppUtils.logError(context, tag, "bad makeNatal response", " for params:" + params, response);
                        AppUtils.showToast(context.getResources().getString(R.string.bad_chart_response_error));
                        return true;
                    }
                    chart.dayLight = value.getBoolean("dst");
                    chart.lmtAtlas = value.getBoolean("lmt_atlas");
                    chart.chartTimeStamp = value.getLong("updated_seconds");
                    chart.miscUpdateTime = value.getLong("misc_updated_seconds");
                    // The chart id must be replaced before the two image saves below, because both
                    // file names derive from it.
                    chart.chartId = value.getString("new_chart_id");
                    chart.invalidated = false;
                    chart.settingsUpdated = false;
                    chart.chartGraphId = AppUtils.saveBase64Image(context, chartImage, chart.chartId);
                    // Only the "base" object of chart_json is kept as the chart's JSON.
                    chart.json = value.getJSONObject("chart_json").getJSONObject("base").toString();
                    if (photoBase64 != null) {
                        // The picked photo is written now, named after the new id plus "_photo",
                        // so it can't clash with the chart image.
                        chart.imagePhotoId = AppUtils.saveBase64Image(context, photoBase64, chart.chartId + "_photo");
                    }
                    // Storing happens before close, so the screen rebuilt by close reads the saved
                    // chart.
                    storeChart();
                    // The interpretation load runs on its own thread and is not awaited.
                    new Thread(new InterpretationLoader(context, "natal", chart)).start();
                    close();
                    return true;
                case 8:
                case 9:
                case 12:
                    // These three statuses all reset the user data, passing true.
                    new UserDataResetter(context).resetUserData(true);
                    return true;
                case 23:
                    AppUtils.showConfirmDialog(context);
                    return true;
                case 27:
                    AppUtils.showToast(context.getResources().getString(R.string.client_cloud_chart_limit_reached_msg));
                    return true;
            }
            // Any status not handled above falls through to the shared server-error toast.
            AppUtils.logError(context, tag, "Chart engine returned error", " for params:" + params + " Response: " + response, null);
        } catch (Exception e) {
            AppUtils.logError(context, tag, "JSON Error processing natal response", " for params:" + params + " error:" + AppUtils.stackTraceToString(e) + " Response: " + response, null);
        }
        AppUtils.showToast(context.getResources().getString(R.string.connect_server_error));
        return true;
    }

    private void storeChart() {
        ChartsDBHelper db = ChartsDBHelper.getInstance(context);
        // No snapshot means a new chart, which is added; an edit replaces the stored row.
        if (storedChart == null) {
            db.addGeneralChart(chart);
        } else {
            db.replaceGeneralChart(chart);
            // A changed id would leave sub-charts pointing at a row that is about to be deleted,
            // so they are repointed first.
            if (!storedChart.chartId.equals(chart.chartId)) {
                for (Object item : db.getAllAssociatedSubCharts(storedChart)) {
                    ChartStructure subChart = (ChartStructure) item;
                    // Each of the two parent ids is checked on its own: a sub-chart with
                    // natalChartId1 equal to the old id and natalChartId2 set to another chart
                    // gets only its first id changed.
                    if (storedChart.chartId.equals(subChart.natalChartId1)) subChart.natalChartId1 = chart.chartId;
                    if (storedChart.chartId.equals(subChart.natalChartId2)) subChart.natalChartId2 = chart.chartId;
                    db.replaceGeneralChart(subChart);
                }
                // The old row is deleted only after every sub-chart has been rewritten, and the
                // old chart image file is deleted with it.
                db.deleteChart(storedChart);
                AppUtils.deleteFile(context, storedChart.chartGraphId);
            }
            // A deleted photo, or one now stored under the new id, leaves the old file unused.
            if (!AppUtils.equalsNullSafe(storedChart.imagePhotoId, chart.imagePhotoId)) {
                AppUtils.deleteFile(context, storedChart.imagePhotoId);
            }
        }
        // Marks the chart list as stale so other screens reload it.
        sharedData.chartsDirty = true;
    }

    /**
     * Pops the editor. A new chart made from the Me tab opens it on the Me tab; otherwise the
     * screen below is rebuilt, so it shows the stored chart (under its new id after an edit) and
     * its own views hidden for the editor again.
     */
    private void close() {
        // The bottom bar is shown again before the editor leaves.
        requireActivity().findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
        FragmentManager fm = getParentFragmentManager();
        // popBackStack only schedules the pop; the loop below runs over the fragment list as it is
        // at this point.
        fm.popBackStack();
        // The Me tab is opened only for a new chart that got an id from a save and was started
        // from Me; closing without saving falls to the rebuild branch.
        if (storedChart == null && chart.chartId != null && callerId.equals("Me")) {
            ((MainActivity) context).openMeTab();
        } else {
            for (Fragment fragment : fm.getFragments()) {
                // Only fragments in the same container as this editor are rebuilt.
                if (fragment == this || fragment.getId() != getId()) continue;
                Bundle args = fragment.getArguments();
                if (storedChart != null && args != null && storedChart.chartId.equals(args.getString("chartId"))) {
                    // A screen that was showing the old id is pointed at the new one, so its
                    // rebuild loads the chart that now exists.
                    args.putString("chartId", chart.chartId);
                }
                // Two commits: in one transaction detach and attach cancel out and the view stays.
                fm.beginTransaction().detach(fragment).commit();
                fm.beginTransaction().attach(fragment).commit();
            }
        }
        // Reported on every path, after a save and after closing without saving alike.
        listener.onResult("EditChart", callerId);
    }

    private boolean hasStoredPhoto() {
        // Null, empty and the literal string "null" all count as having no stored photo.
        return chart.imagePhotoId != null && !chart.imagePhotoId.isEmpty() && !chart.imagePhotoId.equals("null");
    }

    /** A picked photo is scaled to at most 512 pixels a side and kept as JPEG until saving. */
    private void setPhoto(Bitmap bitmap) {
        // The scale is capped at 1, so small images are never enlarged: 2000x1000 gives 0.256 and
        // becomes 512x256, while 300x200 stays as it is.
        float scale = Math.min(1f, 512f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the encoding on one line; the data is held only in memory until a
        // successful save writes it.
        photoBase64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        ((ImageView) rootView.findViewById(R.id.chartEditPhoto)).setImageBitmap(bitmap);
    }

    private void showPhoto() {
        ImageView photo = rootView.findViewById(R.id.chartEditPhoto);
        if (hasStoredPhoto()) {
            // The stored photo is read from the app's files directory under the imagePhotoId file
            // name.
            photo.setImageURI(Uri.fromFile(new File(context.getFilesDir(), chart.imagePhotoId)));
        } else {
            photo.setImageResource(R.drawable.chart_edit_photo);
        }
    }

    private void showFields() {
        ((TextView) rootView.findViewById(R.id.chartEditDate)).setText(chart.birthYear == -1 ? ""
                : AppUtils.formatMediumDate(chart.birthYear, chart.birthMonth, chart.birthDay));
        TextView time = rootView.findViewById(R.id.chartEditTime);
        // An unknown time disables the time field and shows a fixed label instead of a time.
        time.setEnabled(!chart.sunRise);
        time.setText(chart.sunRise ? getString(R.string.edit_chart_unknown_time)
                : chart.birthHour == -1 ? "" : AppUtils.formatTime(chart.birthHour, chart.birthMinute));
        StringBuilder place = new StringBuilder();
        // Parts that are null, empty or the literal "null" are skipped. The rest are joined with
        // ", " after replacing "%26" with "&", so city "A%26B", an empty state and country "X"
        // show as "A&B, X".
        for (String part : new String[]{chart.birthCity, chart.birthState, chart.birthCountry}) {
            if (part != null && !part.isEmpty() && !part.equals("null")) {
                place.append(place.length() > 0 ? ", " : "").append(part.replace("%26", "&"));
            }
        }
        ((TextView) rootView.findViewById(R.id.chartEditPlace)).setText(place.toString());
    }

    /** Lists the localized names of the keys in their constant order and selects the current one. */
    private void bindChoices(Spinner spinner, String[] keys, Map names, String current, String fallbackKey) {
        ArrayList<String> items = new ArrayList<>();
        // A key missing from the names map adds a null item.
        for (String key : keys) items.add((String) names.get(key));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int index = items.indexOf(current);
        // If the current name is not in the list, the fallback key's name is selected, and
        // position 0 is used when that is missing too.
        spinner.setSelection(index >= 0 ? index : Math.max(0, items.indexOf((String) names.get(fallbackKey))));
    }

    /**
     * Request codes: 108 date, 109 time, 104 place, 116 daylight sheet, 115 photo sheet, 113
     * camera, 114 gallery. A cleared date or time (result 0) empties the field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Treated as a usable result only when the result is RESULT_OK and carries data.
        boolean ok = resultCode == Activity.RESULT_OK && data != null;
        switch (requestCode) {
            case 108:
                chart.birthYear = ok ? data.getIntExtra("birthYear", -1) : -1;
                chart.birthMonth = ok ? data.getIntExtra("birthMonth", -1) : -1;
                chart.birthDay = ok ? data.getIntExtra("birthDay", -1) : -1;
                break;
            case 109:
                chart.birthHour = ok ? data.getIntExtra("birthHour", -1) : -1;
                chart.birthMinute = ok ? data.getIntExtra("birthMinute", -1) : -1;
                break;
            case 104:
                // Only a successful choice replaces the place; a cancel keeps the old one.
                if (ok) {
                    chart.birthCity = data.getStringExtra("currentCity");
                    chart.birthState = data.getStringExtra("currentState");
                    chart.birthCountry = data.getStringExtra("currentCountry");
                }
                break;
            case 116:
                // Only result code 117 applies the change; it also sets dstOverride, so the next
                // save sends the override.
                if (resultCode == 117) {
                    chart.dayLight = data.getBooleanExtra("dayLight", false);
                    chart.lmtOverride = data.getBooleanExtra("lmtOverride", false);
                    dstOverride = true;
                }
                break;
            case 115:
                if (resultCode == 112) {
                    // Clearing both values removes the photo. After a save, storeChart deletes the
                    // old file because the stored and new photo ids now differ.
                    chart.imagePhotoId = null;
                    photoBase64 = null;
                    showPhoto();
                } else if (resultCode == 113) {
                    // The camera's reply comes back under request code 113 and is handled by the
                    // case below.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 113);
                } else if (resultCode == 114) {
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 114);
                }
                break;
            case 113:
                // Without an output Uri, the camera returns a small bitmap in the "data" extra.
                if (ok && data.getExtras() != null) setPhoto((Bitmap) data.getExtras().get("data"));
                break;
            case 114:
                if (ok) {
                    try {
                        // Any exception while opening, decoding or scaling the picked image is
                        // logged and shown as a toast, and the current photo stays as it was.
                        setPhoto(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(data.getData())));
                    } catch (Exception e) {
                        AppUtils.logError(context, tag, "Error reading photo", AppUtils.stackTraceToString(e), null);
                        AppUtils.showToast(getString(R.string.edit_chart_photo_error));
                    }
                }
                break;
        }
        // Runs after every result, so the date, time and place views always reflect chart.
        showFields();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ResultListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedData = SharedData.getInstance();
        callerId = requireArguments().getString("callerId");
        // Any type other than "EditChart" starts a new chart, with no snapshot.
        if ("EditChart".equals(requireArguments().getString("type"))) {
            storedChart = new ChartStructure(requireArguments().getString("chartAsJson"));
            chart = new ChartStructure(storedChart);
        } else {
            chart = new ChartStructure();
            // New charts are always natal charts.
            chart.chartType = "natal";
            // A chart started from the Me tab is the user's own chart.
            chart.defaultUser = callerId.equals("Me");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart_edit, container, false);
        // context is first set here; every later handler depends on the view having been created.
        context = getActivity();
        ((TextView) rootView.findViewById(R.id.chartEditTitle)).setText(storedChart == null ? R.string.edit_chart_new_title : R.string.edit_chart_title);
        firstNameView = rootView.findViewById(R.id.chartEditFirstName);
        firstNameView.setText(chart.firstName);
        lastNameView = rootView.findViewById(R.id.chartEditLastName);
        lastNameView.setText(chart.lastName);
        CheckBox unknownTime = rootView.findViewById(R.id.chartEditUnknownTime);
        unknownTime.setChecked(chart.sunRise);
        // Toggling unknown time redraws the fields, which enables or disables the time field and
        // switches its text.
        unknownTime.setOnCheckedChangeListener((button, checked) -> {
            chart.sunRise = checked;
            showFields();
        });
        categoryView = rootView.findViewById(R.id.chartEditCategory);
        // A category not found among the localized names falls back to "FRIEND", and a house
        // system falls back to the first entry of houseSystems.
        bindChoices(categoryView, AstroConstants.categoryNames, sharedData.keyToLocalizedChartCategories, chart.category, "FRIEND");
        houseView = rootView.findViewById(R.id.chartEditHouseSystem);
        bindChoices(houseView, AstroConstants.houseSystems, sharedData.keyToLocalizedHouseCalc, chart.houseCalc, AstroConstants.houseSystems[0]);
        rootView.findViewById(R.id.chartEditDate).setOnClickListener(this::onDateClicked);
        rootView.findViewById(R.id.chartEditTime).setOnClickListener(this::onTimeClicked);
        rootView.findViewById(R.id.chartEditPlace).setOnClickListener(this::onPlaceClicked);
        rootView.findViewById(R.id.chartEditPhoto).setOnClickListener(this::onPhotoClicked);
        // The daylight override applies to an existing chart's recalculation only.
        View daylight = rootView.findViewById(R.id.chartEditDaylight);
        daylight.setVisibility(storedChart == null ? View.GONE : View.VISIBLE);
        daylight.setOnClickListener(this::onDaylightClicked);
        // Closing without saving skips storing but still reports "EditChart" to the listener.
        rootView.findViewById(R.id.chartEditClose).setOnClickListener(v -> close());
        rootView.findViewById(R.id.chartEditSave).setOnClickListener(this::onSaveClicked);
        showFields();
        showPhoto();
        return rootView;
    }
}
