/*
 * Parses one semicolon-separated request into an id, a key, an optional numeric value and optional
 * coordinates, and writes it back in the same id;key;value form. The value and the touched flag
 * are observable, so listeners see when a reading arrives or the request is matched. Instances
 * come only from parse, because the constructor is private.
 */
package cz.calsatix.mbwblueqiconnector.model;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import java.util.Locale;

public class MBSRequest {
    public final ObservableField<Double> value = new ObservableField<>(null);

    private String id;
    private String key;

    private Double latitude = null;
    private Double longitude = null;

    public final ObservableBoolean touched = new ObservableBoolean(false);

    public String getId() {
        return id;
    }

    public String getKey() {
        return this.key;
    }

    private MBSRequest(String id, String key, Double value, Double latitude, Double longitude) {
        this.id = id;
        this.key = key;
        this.value.set(value);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static MBSRequest parse(String input) {
        // String.split drops trailing empty pieces, so "A;B;;" yields just two parts and is
        // treated as id and key only.
        String[] requestArray = input.split("\\;");

        if (requestArray.length == 4) {
            // The fourth part is latitude,longitude. For example, "P1;K;;50.08,14.42" gives a null
            // value and coordinates 50.08 and 14.42. If either coordinate is blank, the request is
            // kept without a location.
            String[] coordinateArray = requestArray[3].split("\\,");

            if (coordinateArray.length == 2 && !TextUtils.isEmpty(coordinateArray[0]) && !TextUtils.isEmpty(coordinateArray[1])) {
                return new MBSRequest(requestArray[0], requestArray[1],
                        !TextUtils.isEmpty(requestArray[2]) ? Double.parseDouble(requestArray[2]) : null,
                        Double.parseDouble(coordinateArray[0]),
                        Double.parseDouble(coordinateArray[1])
                );
            } else {
                return new MBSRequest(requestArray[0], requestArray[1],
                        !TextUtils.isEmpty(requestArray[2]) ? Double.parseDouble(requestArray[2]) : null,
                        null,
                        null
                );
            }
        } else if (requestArray.length == 3) {
            return new MBSRequest(requestArray[0], requestArray[1],
                    !TextUtils.isEmpty(requestArray[2]) ? Double.parseDouble(requestArray[2]) : null,
                    null,
                    null
            );
        } else if (requestArray.length == 2) {
            return new MBSRequest(requestArray[0], requestArray[1],
                    null, null,
                    null
            );
        } else {
            // Segments with one part, or with more than four, are rejected, so callers must handle
            // null.
            return null;
        }
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public boolean hasLocation() {
        return this.latitude != null && this.longitude != null;
    }


    public String toExtraText() {
        if (this.value.get() != null) {
            // Locale.ROOT with four decimals writes 12.5 as 12.5000, with a dot. Coordinates are
            // never written back.
            return String.format(Locale.ROOT, "%s;%s;%.4f", this.id, this.key, this.value.get());
        } else {
            return String.format("%s;%s", this.id, this.key);
        }
    }
}
