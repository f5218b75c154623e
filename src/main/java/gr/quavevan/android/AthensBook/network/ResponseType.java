package gr.quavevan.android.AthensBook.network;

/**
 * Enumeration of API response Java handlers, based on the media type.
 */
public enum ResponseType {
	STRING, BYTE
}
