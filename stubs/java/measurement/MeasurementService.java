// Stand-in for Play services' AppMeasurementSdk (the measurement client behind analytics).
package measurement;

/**
 * No methods, unlike AppMeasurementSdk.
 */
public class MeasurementService {
}
