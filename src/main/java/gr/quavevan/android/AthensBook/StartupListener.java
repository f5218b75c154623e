/*
 * Receives named startup events, each with an optional payload object.
 */
package gr.quavevan.android.AthensBook;

public interface StartupListener {
	void onStartupEvent(String event, Object param);
}
