/*
 * Holds the observable list of requests parsed from a pipe-separated string. It records incoming
 * readings by id and serializes everything back as pipe-joined segments.
 */
package cz.calsatix.mbwblueqiconnector.model;

import androidx.databinding.ObservableArrayList;

public class MBSRequestList extends ObservableArrayList<MBSRequest> {

    public void parse(String input) {
        // Each segment goes to MBSRequest.parse, and segments it rejects are skipped. New requests
        // are appended after any already in the list.
        String[] mbsRequests = input.split("\\|");

        for (String mbsRequest : mbsRequests) {
            MBSRequest mbsR = MBSRequest.parse(mbsRequest);
            if (mbsR != null) {
                this.add(mbsR);
            }
        }
    }

    public MBSRequestList.FullfilTypeEnum fulfillRequest(String id, Double value) {
        MBSRequestList.FullfilTypeEnum result = FullfilTypeEnum.NONE;
        for (MBSRequest entry : this) {
            // Every entry with a matching id is marked touched, even when value is null. With
            // duplicate ids, the returned result reflects the last match. NONE means there was no
            // match or the value was null.
            if (id.equals(entry.getId())) {
                entry.touched.set(true);

                if (value != null) {
                    result = entry.value.get() == null ? FullfilTypeEnum.FULLFILLED : FullfilTypeEnum.ALREADY_FILLED;
                    entry.value.set(value);
                }
            }
        }
        return result;
    }

    public boolean isFulfilled() {
        for (MBSRequest entry : this) {
            if (entry.value.get() == null) {
                return false;
            }
        }
        return true;
    }

    public String toExtraText() {
        String extraText = "";

        for (MBSRequest entry : this) {
            if (!extraText.isEmpty()) {
                extraText += "|";
            }
            extraText += entry.toExtraText();
        }

        return extraText;
    }

    public enum FullfilTypeEnum {
        NONE,
        FULLFILLED,
        ALREADY_FILLED
    }
}
