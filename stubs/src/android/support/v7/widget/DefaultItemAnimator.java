// Stand-in for the Android support library's DefaultItemAnimator (recyclerview-v7): accepted by the
// RecyclerView stand-in, whose changes show at once without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
