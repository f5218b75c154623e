// Stand-in for the Android support library's AppCompat activity under its other ProGuard name (appcompat-v7,
// b; ActionBarActivity, a subclass of AppCompatActivity): the same working activity as e.
package android.support.v7.a;

public class b_2 extends e {
}
