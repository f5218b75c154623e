// Stand-in for the Android support library's FragmentManager (support-v4): hands on to the activity's framework
// android.app.FragmentManager. a() = beginTransaction(), a(int) = findFragmentById(int).
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) manager.findFragmentById(id);
    }

    public Fragment a(int id) {
        return findFragmentById(id);
    }

    public FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
