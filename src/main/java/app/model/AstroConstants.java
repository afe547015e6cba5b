/*
 * Static holders for app-wide values: the current subscription state, the reminder offsets and the
 * fixed name lists for signs, planets, aspects, house systems and chart categories.
 */
package app.model;

import java.util.concurrent.TimeUnit;

public abstract class AstroConstants {

    /**
     * Mutable static state shared by every caller; nothing in this class assigns it.
     */
    public static String currentSubscription;
    public static String  currentPlanLabel;

    //Time intervals
    public static final TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * Reminder offsets in minutes: 60 is one hour, 480 eight hours and 1440 one day.
     */
    public static final int[] reminderMinutes = {5, 15, 60, 480, 1440};

    // Pro subscription options
    public static String proMonthlySku = "pro-monthly";
    public static String proYearlySku = "pro-yearly";

    // Standard names
    public static final String[] zodiacSigns = { "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio",
            "Sagittarius", "Capricorn", "Aquarius", "Pisces" };
    public final static String[] planetNames = new String[]{
            "Ascendant", "Ceres", "Chariklo", "Chiron", "Earth", "Eris", "Haumea", "Juno", "Jupiter", "Lilith",
            "Makemake", "Mars", "Mercury Retrograde", "Mercury", "Midheaven", "Moon", "Neptune", "Nessus",
            "N Node", "Pallas", "P Fort", "Pholus", "Pluto", "Saturn", "S Node", "Sun", "Uranus", "Venus", "Vertex", "Vesta", "Sedna"
    };
    /**
     * AspectValue accepts an aspect only if its normalized name equals one of these exactly,
     * including case and the hyphen in names such as Semi-sextile.
     */
    public final static String[] aspectNames = new String[] {
            "Conjunction", "Opposition", "Trine", "Square", "Sextile", "Inconjunct", "Quintile", "Semi-sextile", "Semi-square", "Sesquiquadrate", "Biquintile", "Septile"
    };
    public static final String[] houseSystems = new String[] {
            "PLACIDUS", "WHOLE", "KOCH", "CAMPANUS", "PORPHYRY", "REGIOMONTANUS", "EQUALHSE", "NATURAL"
    };
    public static final String[] categoryNames = new String[] { "CELEBRITY", "CLIENT", "EVENT", "FAMILY", "FRIEND",  "MISCELLANEOUS" };
}
