// Stand-in for the androidx data-binding runtime, which no registry here serves. The data-binding
// compiler generates this interface with a getter per binding-adapter class; the app has none.
package androidx.databinding;

public interface DataBindingComponent {
}
