/*
 * Lets the user search for a city, resolves the choice to city, state and country, checks it
 * against a verification server, and reports the result to the caller. Typed text goes through a
 * debounced Places autocomplete search into the list adapter. A tapped entry is geocoded by place
 * id through Volley, and the parsed components are normalized and sent to VerifyCloudLocationTask,
 * whose reply comes back through responseHandler. The reply either finishes the dialog or refills
 * the list with server-supplied alternatives; tapping one of those finishes directly. city, state,
 * country, predictions and predictionsLoaded are shared state written by these steps in that
 * order.
 */
package app.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileBirthLocationActivity;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileCurrentLocationActivity;
import com.calranex.timepassages.R;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import app.chart2.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationsChooserDialog extends DialogFragment {

    private final String tag = "LocationsChooserDialog";
    private Dialog dialog;
    private PlacesClient placesClient;
    /**
     * One session token is created per dialog and reused for every autocomplete request it makes.
     */
    AutocompleteSessionToken sessionToken;
    private TextWatcher textWatcher;
    private SharedData sharedData;
    private RequestQueue requestQueue;

    private String city, country, state;
    private EditText searchInput;
    private TextView messageView;
    /**
     * Debounce queue for searches; it is cleared before each delayed post, so only the latest
     * pending search runs.
     */
    private final Handler uiHandler = new Handler();
    private final PlacePredictionAdapter adapter = new PlacePredictionAdapter();
    /**
     * True only while the list holds alternatives from the verification server; those entries have
     * no place id, so a tap must finish instead of geocoding.
     */
    private boolean predictionsLoaded = false;
    /**
     * Lets the first edit search at once; every later edit waits 100 ms.
     */
    private boolean firstChange = true;

    /**
     * Same order as the adapter's copy, so an index from a list tap addresses the matching entry
     * here.
     */
    private List<Prediction> predictions = new ArrayList<Prediction>();
    /**
     * Handler built with a callback on the creating thread's looper; VerifyCloudLocationTask posts
     * its reply here, which reaches handleMessage.
     */
    private final Handler responseHandler = new Handler(this::handleMessage);

    /**
     * One list row: the text shown and the Places id used for geocoding, null for rows built from
     * a server "select" reply.
     */
    protected static class Prediction {

        final String text;
        final String placeId;

        Prediction(String text, String placeId) {
            this.text = text;
            this.placeId = placeId;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any failure to reach the window, including a null window, is ignored and the default
        // animation stays.
        try {
            Objects.requireNonNull(requireDialog().getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception ignore) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_location_chooser, null);
        Context ctxWrapper = new ContextThemeWrapper(getActivity(), R.style.LocationChooserTheme);

        String title = "";
        Context context = getContext();
        sharedData = SharedData.getInstance();
        // With no context or no sharedData.userEmail the dialog asks to cancel at once, yet the
        // rest of setup still runs below.
        if (context != null) {
            if (sharedData != null && sharedData.userEmail != null) {
                Places.initialize(context, sharedData.userEmail);
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.location_search_error));
                finishWithResult(Activity.RESULT_CANCELED);
            }
            placesClient = Places.createClient(context);
            requestQueue = Volley.newRequestQueue(context);
        } else {
            finishWithResult(Activity.RESULT_CANCELED);
        }
        sessionToken = AutocompleteSessionToken.newInstance();
        searchInput = view.findViewById(R.id.locationSearch);
        messageView = view.findViewById(R.id.divider2);

        // Issues one prediction request with a fixed query before any text is typed, ahead of the
        // watcher being attached.
        searchPredictions("**&*&%%&");

        if (getArguments() != null) {
            title = getArguments().getString("Title");
        }

        TextView textView = view.findViewById(R.id.textPrompt);
        if (title != null) {
            textView.setText(title);
        }
        ImageView closeButton = view.findViewById(R.id.closeDialogSearch);

        closeButton.setOnClickListener(this::onCancelClicked);

        RecyclerView recyclerView = view.findViewById(R.id.locationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this::onPredictionSelected);

        String verifyReason = getArguments() != null ? getArguments().getString("type") : null;
        // In edit mode the existing location is put into the field; the watcher is attached only
        // later, so this text starts no search and firstChange stays true.
        if (verifyReason != null && verifyReason.equals("EditLocation")) {
            country = getArguments().getString("currentCountry");
            state = getArguments().getString("currentState");
            city = getArguments().getString("currentCity");
            fillInputFromLocation();
        }

        textWatcher = new TextWatcher() {

            private void searchImmediately() {
                searchPredictions(searchInput.getText().toString());
            }

            private void searchDelayed() {
                searchPredictions(searchInput.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the server message and drops server-supplied alternatives, so the
                // next tap geocodes again.
                messageView.setVisibility(View.GONE);
                predictionsLoaded = false;
                if (firstChange) {
                    firstChange = false;
                    uiHandler.post(() -> searchImmediately());
                } else {
                    // Clears every pending search on uiHandler, so a burst of keystrokes 100 ms
                    // apart or less ends in a single request for the final text.
                    uiHandler.removeCallbacksAndMessages(null);
                    uiHandler.postDelayed(() -> searchDelayed(), 100);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        searchInput.addTextChangedListener(textWatcher);
        searchInput.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctxWrapper);
        builder.setView(view).setCancelable(true);

        dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog appears.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    /**
     * Searches are restricted to cities; results go to onPredictionsFound and a failure cancels
     * the dialog through onPredictionsError.
     */
    private void searchPredictions(String query) {
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest
                .builder()
                .setTypeFilter(TypeFilter.CITIES)
                .setSessionToken(sessionToken)
                .setQuery(query)
                .build();
        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(this::onPredictionsFound)
                .addOnFailureListener(this::onPredictionsError);

    }

    /**
     * Rebuilds the shared list from scratch, so an index from the old list is never reused against
     * new rows.
     */
    private void onPredictionsFound(FindAutocompletePredictionsResponse response) {
        List list = new ArrayList<AutocompletePrediction>(response.getAutocompletePredictions());

        predictions = new ArrayList<Prediction>();
        for (Object object : list) {
            AutocompletePrediction prediction = (AutocompletePrediction) object;
            // getFullText with a null style returns plain text, for example "Paris, France".
            String string = prediction.getFullText(null).toString();
            predictions.add(new Prediction(string, prediction.getPlaceId()));
        }
        adapter.setPredictions(predictions);
    }

    /**
     * A failed search shows a toast and closes the dialog as cancelled, not just the request.
     */
    private void onPredictionsError(Exception ignore) {
        Context context = getActivity();
        if (context != null) {
            AppUtils.showToast(context.getResources().getString(R.string.location_search_error));
        }
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * The watcher is detached while the chosen text is written so that it does not start another
     * search.
     */
    private void onPredictionSelected(int position) {
        searchInput.removeTextChangedListener(textWatcher);
        searchInput.setText(predictions.get(position).text);
        searchInput.addTextChangedListener(textWatcher);
        // For a server alternative the city is everything before the first comma, for example
        // "Springfield, IL, USA" gives "Springfield"; state and country keep the values from the
        // last geocode and verify pass.
        if (predictionsLoaded) {
            city = predictions.get(position).text.split(",")[0];
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            finishWithResult(Activity.RESULT_OK);
        } else {
            // A Places row is geocoded, which later leads to server verification.
            geocodePlace(predictions.get(position).placeId);
        }
    }

    private void onCancelClicked(View v) {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * Reports the result either to a target fragment or to one of two known host activities, then
     * dismisses.
     */
    private void finishWithResult(int result) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // A cancel sent to a target fragment carries no intent; an OK carries the three
            // location extras.
            if (result == Activity.RESULT_CANCELED) {
                target.onActivityResult(getTargetRequestCode(), result, null);
            } else {
                Intent intent = new Intent();
                intent.putExtra("currentCity", city);
                intent.putExtra("currentState", state);
                intent.putExtra("currentCountry", country);
                target.onActivityResult(getTargetRequestCode(), result, intent);
            }
            dismiss();
        } else {
            // On the activity path the extras are attached even for a cancel, and any other host
            // type gets no callback and the dialog is not dismissed here.
            Intent intent = new Intent();
            intent.putExtra("currentCity", city);
            intent.putExtra("currentState", state);
            intent.putExtra("currentCountry", country);
            FragmentActivity activity = getActivity();
            if (activity instanceof CreateProfileBirthLocationActivity) {
                ((CreateProfileBirthLocationActivity) activity).onLocationPicked(result, intent);
                dismiss();
            } else if (activity instanceof CreateProfileCurrentLocationActivity) {
                ((CreateProfileCurrentLocationActivity) activity).onLocationPicked(result, intent);
                dismiss();
            }
        }
    }

    /**
     * Joins the non-empty parts as "city, state, country"; the literal string "null" counts as
     * absent. City "Paris", state null and country "France" give "Paris, France", while a missing
     * country leaves a trailing ", ".
     */
    private void fillInputFromLocation() {
        StringBuilder stringBuilder = new StringBuilder();
        if (this.city != null && !this.city.equals("null") && !this.city.isEmpty()) {
            stringBuilder.append(this.city);
            stringBuilder.append(", ");
        }
        if (this.state != null && !this.state.equals("null") && !this.state.isEmpty()) {
            stringBuilder.append(this.state);
            stringBuilder.append(", ");
        }
        if (this.country != null && !this.country.equals("null") && !this.country.isEmpty()) {
            stringBuilder.append(this.country);
        }
        searchInput.setText(stringBuilder.toString());
    }

    private void geocodePlace(String placeId) {

        // The place id and sharedData.userEmail are inserted unencoded into the query after
        // persistence.apiBaseUrl.
        String url = String.format(sharedData.persistence.apiBaseUrl + "/geocode/json?place_id=%s&key=%s", placeId, sharedData.userEmail);
        // Volley method 0 is GET; success goes to parseGeocodeResponse and failure only shows a
        // toast, leaving the dialog open.
        JsonObjectRequest request = new JsonObjectRequest(0, url, null, LocationsChooserDialog.this::parseGeocodeResponse, LocationsChooserDialog.this::onGeocodeError);
        requestQueue.add(request);
    }

    /**
     * Reads only the first geocode result and copies its address components into city, state and
     * country before verifying.
     */
    private void parseGeocodeResponse(JSONObject json) {
        Context context = getActivity();
        try {
            JSONArray addressComponents;
            JSONArray results = json.getJSONArray("results");
            // No results means a silent return: no toast and no verification.
            if (results.length() == 0) {
                return;
            }
            addressComponents = results.getJSONObject(0).getJSONArray("address_components");
            // Components are walked in order, so a later matching component overwrites a field set
            // by an earlier one.
            for (int i = 0; i < addressComponents.length(); ++i) {
                JSONObject component = addressComponents.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                for (int j = 0; j < types.length(); ++j) {
                    String type = types.getString(j);
                    int n = -1;
                    // Each type string is first mapped to a code: 0 city, 1 state, 2 country, 3
                    // political, and -1 for any type that is ignored.
                    switch (type) {
                        case "locality": {
                            n = 0;
                            break;
                        }
                        case "administrative_area_level_1": {
                            n = 1;
                            break;
                        }
                        case "country": {
                            n = 2;
                            break;
                        }
                        // State uses the short name (for example "TX") while city and country use
                        // the long name.
                        case "political": {
                            n = 3;
                            break;
                        }
                    }
                    switch (n) {
                        case 0: {
                            this.city = component.getString("long_name");
                            break;
                        }
                        case 1: {
                            this.state = component.getString("short_name");
                            break;
                        }
                        case 2: {
                            this.country = component.getString("long_name");
                            break;
                        }
                        case 3: {
                            // A political component becomes the city only if a later type in the
                            // same list is a sublocality. Types ["political", "sublocality",
                            // "sublocality_level_1"] set the city from j = 0, and the following
                            // types map to -1.
                            for (int k = j + 1; k < types.length(); ++k) {
                                String type2 = types.getString(k);
                                if (!type2.equals("sublocality") && !type2.equals("sublocality_level_1")) continue;
                                this.city = component.getString("long_name");
                            }
                            break;
                        }
                    }
                }
            }
            // verifyLocation runs inside the try, so an exception it throws, such as a null
            // country, also ends in the geocode error toast.
            verifyLocation();
        } catch (Exception ignore) {
            if (context != null) {
                AppUtils.showToast(context.getResources().getString(R.string.location_geocode_error));
            }
        }
    }

    /**
     * The dialog stays open after a geocode failure so the user can pick again.
     */
    private void onGeocodeError(VolleyError error) {
        Context context = getContext();
        if (context != null) {
            AppUtils.showToast(context.getResources().getString(R.string.location_geocode_error));
        }
    }

    /**
     * Replies read as "status:payload". A null reply means the task got a non-OK HTTP status; an
     * exception during the request yields an empty string, which falls to the rejected branch.
     */
    private boolean handleMessage(Message message) {

        String result = message.getData().getString("httpResponse");
        Context ctx = getActivity();

        if (result != null) {
            try {
                // "select:Springfield;Shelbyville" splits into the status "select" and the payload
                // "Springfield;Shelbyville".
                String[] tokens = result.split(":");
                switch (tokens[0]) {
                    case "success":
                        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        finishWithResult(Activity.RESULT_OK);
                        break;
                    // The server offered alternatives: the field is cleared without starting a
                    // search, the message is shown, and the list is rebuilt from the payload.
                    case "select":
                        searchInput.removeTextChangedListener(textWatcher);
                        searchInput.setText("");
                        searchInput.addTextChangedListener(textWatcher);
                        messageView.setVisibility(View.VISIBLE);
                        // A "select" reply without a colon has no second token; the resulting
                        // exception is logged and shown as a rejection.
                        String[] options = tokens[1].split(";");
                        predictions.clear();
                        for (String optionDescription : options) {
                            String option;
                            // With state "IL" and country "USA", "Springfield" becomes
                            // "Springfield, IL, USA"; with an empty state it becomes "Springfield,
                            // <country>".
                            if (this.state.isEmpty()) {
                                option = optionDescription + ", " + this.country;
                            } else {
                                option = optionDescription + ", " + this.state + ", " + this.country;
                            }
                            predictions.add(new Prediction(option, null));
                        }
                        predictionsLoaded = true;
                        adapter.setPredictions(predictions);
                        break;
                    // Any other status is a rejection: a toast is shown and the dialog stays open.
                    default:
                        if (ctx != null) {
                            AppUtils.showToast(ctx.getResources().getString(R.string.location_rejected_error));
                        }
                        break;
                }
            } catch (Exception e) {
                if (ctx != null) {
                    AppUtils.logError(ctx, tag, "Exception validating location", AppUtils.stackTraceToString(e), null);
                    AppUtils.showToast(ctx.getResources().getString(R.string.location_rejected_error));
                }
            }
        } else {
            // When the server cannot be reached the location is still accepted as it stands.
            if (ctx != null)
                AppUtils.showToast(ctx.getResources().getString(R.string.location_verify_unreachable));
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            finishWithResult(Activity.RESULT_OK);
        }
        return true;
    }

    /**
     * Rewrites the geocoded country into the spelling the server uses, then sends the location for
     * verification or, in one case, accepts it directly.
     */
    private void verifyLocation() {
        // Only United States locations keep a state; for every other country the state is sent
        // empty.
        if (this.country.equals("United States")) {
            this.country = "USA";
        } else {
            // For example "Czechia" becomes "Czech Republic" with state "", and a country not
            // listed passes through unchanged.
            this.state = "";
            // Map country names to the spelling sent to the verification server
            switch (this.country) {
                case "The Gambia": {
                    this.country = "Gambia";
                    break;
                }
                case "Timor-Leste": {
                    this.country = "East Timor";
                    break;
                }
                case "Palestine": {
                    this.country = "Israel";
                    break;
                }
                case "Saint Vincent and the Grenadines": {
                    this.country = "Saint Vincent and Grenadines";
                    break;
                }
                case "Eswatini": {
                    this.country = "Swaziland";
                    break;
                }
                case "Cura\u00e7ao": {
                    this.country = "Netherlands Antilles";
                    break;
                }
                case "Bosnia and Herzegovina": {
                    this.country = "Bosnia %26 Herzegovina";
                    break;
                }
                case "Bouvet Island": {
                    this.country = "Norway";
                    break;
                }
                case "South Sudan": {
                    this.country = "Sudan";
                    break;
                }
                case "Montenegro": {
                    this.country = "Serbia";
                    break;
                }
                case "Svalbard and Jan Mayen": {
                    this.country = "Norway";
                    break;
                }
                case "French Southern and Antarctic Lands": {
                    this.country = "France";
                    break;
                }
                case "South Georgia and the South Sandwich Islands": {
                    this.country = "South Georgia";
                    break;
                }
                case "Democratic Republic of the Congo": {
                    this.country = "Congo Democratic Republic";
                    break;
                }
                case "North Macedonia": {
                    this.country = "Macedonia";
                    break;
                }
                case "British Indian Ocean Territory": {
                    this.country = "United Kingdom";
                    break;
                }
                case "Sint Maarten": {
                    this.country = "Netherlands Antilles";
                    break;
                }
                case "Saint Martin": {
                    this.country = "Dominica";
                    break;
                }
                case "Namibia": {
                    this.country = "South West Africa (Namibia)";
                    break;
                }
                case "Saint Barth\u00e9lemy": {
                    this.country = "Guadeloupe";
                    break;
                }
                case "Antigua and Barbuda": {
                    this.country = "Antigua %26 Barbuda";
                    break;
                }
                case "Pitcairn Islands": {
                    this.country = "Pitcairn";
                    break;
                }
                case "Samoa": {
                    this.country = "Samoa, Western";
                    break;
                }
                case "Aruba": {
                    this.country = "Netherlands Antilles";
                    break;
                }
                case "Faroe Islands": {
                    this.country = "Faeroe Islands";
                    break;
                }
                case "American Samoa": {
                    this.country = "Samoa, American";
                    break;
                }
                case "Saint Kitts and Nevis": {
                    this.country = "Saint Kitts-Nevis";
                    break;
                }
                case "Heard and McDonald Islands": {
                    this.country = "Australia";
                    break;
                }
                case "Czechia": {
                    this.country = "Czech Republic";
                    break;
                }
                case "Christmas Island": {
                    this.country = "Australia";
                    break;
                }
                case "Hong Kong": {
                    this.country = "China";
                    break;
                }
                case "Tokelau": {
                    this.country = "Tokelau Islands";
                    break;
                }
                case "Mayotte": {
                    this.country = "Mozambique";
                    break;
                }
                case "Macao": {
                    this.country = "China";
                    break;
                }
                case "R\u00e9union": {
                    this.country = "Reunion";
                    break;
                }
                case "S\u00e3o Tom\u00e9 and Pr\u00edncipe": {
                    this.country = "Sao Tome and Principe";
                    break;
                }
                case "Antarctica": {
                    this.country = "Chile";
                    break;
                }
                case "U.S. Virgin Islands": {
                    this.country = "Virgin Islands";
                    break;
                }
                case "Cocos (Keeling) Islands": {
                    this.country = "Australia";
                    break;
                }
                case "UK": {
                    this.country = "United Kingdom";
                    break;
                }
                case "Republic of the Congo": {
                    this.country = "Congo";
                    break;
                }
                case "T\u00fcrkiye": {
                    this.country = "Turkey";
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Compared after renaming, so a geocoded "Tokelau" is accepted here without asking the
        // server.
        if (this.country.equals("Tokelau Islands")) {
            Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            finishWithResult(Activity.RESULT_OK);
            return;
        }

        // The task reports back through responseHandler, so handleMessage decides the outcome.
        VerifyCloudLocationTask verifyTask = new VerifyCloudLocationTask(country, state, city, responseHandler);
        verifyTask.execute(new String[0]);
    }
}
