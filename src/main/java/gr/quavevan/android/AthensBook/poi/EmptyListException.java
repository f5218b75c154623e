package gr.quavevan.android.AthensBook.poi;

/**
 * Thrown when a POI list is empty after filtering it (like filtering for open venues only).
 */
public class EmptyListException extends Exception {
}
