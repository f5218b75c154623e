package gr.quavevan.android.AthensBook.network;

/**
 * Enumeration of HTTP methods for API calls.
 * 
 */
public enum HttpMethod {
	GET, POST
}
