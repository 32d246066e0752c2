// Stand-in for androidx.databinding's DataBinderMapper: makes the binding of a layout from its inflated root view
// and names the BR ids, for one module; its dependencies are the mappers of the libraries it uses.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract String convertBrIdToString(int id);

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
