/*
 * Supplies the log list and its row layout binding. The list is the reader singleton's logItems,
 * read live rather than copied.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import androidx.databinding.ObservableList;
import androidx.lifecycle.ViewModel;

import cz.calsatix.mbwblueqiconnector.BR;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

import me.tatarka.bindingcollectionadapter2.ItemBinding;

public class LogViewModel extends ViewModel {
    public final ItemBinding<LogItem> itemBinding = ItemBinding.of(BR.item, R.layout.task_item);

    public ObservableList<LogItem> getItems() {
        return MBWBLUEReader.getInstance().logItems;
    }
}
