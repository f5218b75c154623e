// Stand-in for the Android support library's FragmentTransaction (support-v4; the code reaches it only through
// FragmentManager.a()): hands on to the framework's android.app.FragmentTransaction.
// a(int, Fragment) = add(int, Fragment), b() = commit().
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction a(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public int b() {
        return transaction.commit();
    }
}
