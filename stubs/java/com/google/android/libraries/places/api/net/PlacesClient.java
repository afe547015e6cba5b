// Stand-in for the Places SDK's PlacesClient: predictions are the places of stubs/places.json (or the file the system property stubs.places names) whose "name, state, country" contains the typed text, ignoring case.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesClient {
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
        try {
            String path = System.getProperty("stubs.places", "stubs/places.json");
            JSONArray places = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
            List<AutocompletePrediction> found = new ArrayList<>();
            for (int i = 0; i < places.length() && !query.isEmpty(); i++) {
                JSONObject p = places.getJSONObject(i);
                String text = p.getString("name") + ", " + p.getString("state") + ", " + p.getString("country");
                int at = text.toLowerCase(Locale.ROOT).indexOf(query);
                if (at >= 0)
                    found.add(new AutocompletePrediction(placeId(p.getString("name") + " " + p.getString("state") + " " + p.getString("country")), text, at, at + query.length()));
            }
            source.setResult(new FindAutocompletePredictionsResponse(found));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** The replacement server's place id: the lower-case words joined by '-'. */
    private static String placeId(String words) {
        // For "São Paulo SP Brazil" the ã is outside a-z, giving "s-o-paulo-sp-brazil"; Places SDK
        // ids are opaque strings from the service.
        return words.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
