package gr.quavevan.android.AthensBook.poi;

/**
 * Declares no members; all behaviour comes from its superclass.
 */
public abstract class PoiListActivityBase extends android.support.v7.a.b_2 {
}
