/*
 * Normalizes an aspect name by dropping every non-letter and lowercasing it. It then checks two
 * fixed synonyms, and after that compares letters only, ignoring case, against each entry of
 * AstroConstants.aspectNames. The name must not be null, since replaceAll is called on it.
 */
package app.mapping;

import app.model.AstroConstants;

/**
 * Maps an aspect name as the server spells it ("semi-square", "SemiSquare", "Quincunx"...) to the
 * spelling of AstroConstants.aspectNames. An unknown name comes back unchanged.
 */
public final class AspectNameMapper {

    private AspectNameMapper() {
    }

    public static String normalize(String name) {
        // For "Semi-Square" the key is "semisquare", and the first list entry whose letters match
        // it ignoring case is returned.
        String key = name.replaceAll("[^A-Za-z]", "").toLowerCase();
        if (key.equals("quincunx")) return "Inconjunct";
        if (key.equals("sesquisquare")) return "Sesquiquadrate";
        for (String aspect : AstroConstants.aspectNames) {
            if (aspect.replaceAll("[^A-Za-z]", "").equalsIgnoreCase(key)) return aspect;
        }
        return name;
    }
}
