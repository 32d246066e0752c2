// Stand-in for androidx.databinding's DataBindingComponent: the project's layouts use only static binding adapters,
// so the component has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
