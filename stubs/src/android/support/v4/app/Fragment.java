// Stand-in for the Android support library's Fragment (support-v4): the framework's android.app.Fragment, so
// that the activities' framework fragment manager and <fragment> layout tags run its whole lifecycle
// (onCreateView, onActivityCreated, getArguments, getActivity, getView ...).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
