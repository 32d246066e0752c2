/*
 * Counts how many of the reader's requests have a value and exposes the count as a percentage and
 * as a button title. Both refresh whenever any request's value changes. Listeners are attached in
 * the constructor to the requests present at that moment, and detached in onCleared.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import android.content.Context;

import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.ViewModel;

import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.MBSRequest;

public class MapViewModel extends ViewModel {
    private Context context;
    public final ObservableField<String> endReadingTitle = new ObservableField<>();
    public final ObservableInt progress = new ObservableInt();
    private final Observable.OnPropertyChangedCallback requestValueCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            updateButtonTitle();
        }
    };

    public MapViewModel(Context context) {
        this.context = context;

        MBWBLUEReader.getInstance().requests.forEach(request -> request.value.addOnPropertyChangedCallback(this.requestValueCallback));

        updateButtonTitle();
    }

    @Override
    protected void onCleared() {
        MBWBLUEReader.getInstance().requests.forEach(request -> request.value.removeOnPropertyChangedCallback(this.requestValueCallback));
    }

    private void updateButtonTitle() {
        // An empty list gets the plain title and 0 percent, which avoids dividing by zero below.
        if (MBWBLUEReader.getInstance().requests.size() == 0) {
            this.endReadingTitle.set(this.context.getString(R.string.end_reading));
            this.progress.set(0);
        } else {
            long filledRequests = MBWBLUEReader.getInstance().requests.stream()
                    .filter(request -> request.value.get() != null).count();

            // Integer division rounds down. With 2 of 3 filled, the result is 200 / 3 = 66
            // percent, and the title gets " (2/3)" appended.
            this.progress.set((int) (filledRequests * 100 / MBWBLUEReader.getInstance().requests.size()));
            this.endReadingTitle.set(this.context.getString(R.string.end_reading) + " (" + filledRequests + "/" + MBWBLUEReader.getInstance().requests.size() + ")");
        }
    }

    public void endReading() {
        // Delegates to the reader singleton, whatever the current progress is.
        MBWBLUEReader.getInstance().sendResult();
    }
}
