/*
 * Result of loadSection: which kinds of branding the caller may show.
 */
package gr.quavevan.android.AthensBook.branding;

public class LoadFlags {
	public boolean showSectionBranding = false;
	public boolean showBadgeBranding = false;
}
