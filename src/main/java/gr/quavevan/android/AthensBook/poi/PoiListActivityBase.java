/*
 * Empty abstract AppCompatActivity subclass; it adds no fields or methods.
 */
package gr.quavevan.android.AthensBook.poi;

import android.support.v7.app.AppCompatActivity;

public abstract class PoiListActivityBase extends AppCompatActivity {
}
