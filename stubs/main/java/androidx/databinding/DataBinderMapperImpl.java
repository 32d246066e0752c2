// Stand-in for the androidx.databinding.DataBinderMapperImpl that the data-binding compiler generates for the app:
// the merged mapper that DataBindingUtil asks, starting from the app's own mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new cz.calsatix.mbwblueqiconnector.DataBinderMapperImpl());
  }
}
