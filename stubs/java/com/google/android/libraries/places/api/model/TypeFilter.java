// Stand-in for the Places SDK's TypeFilter: the place list holds cities only.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    /**
     * Only CITIES exists; the Places SDK also has ADDRESS, ESTABLISHMENT, GEOCODE and REGIONS.
     */
    CITIES
}
