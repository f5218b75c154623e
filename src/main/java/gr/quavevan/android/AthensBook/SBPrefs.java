/*
 * Shows the preferences from R.xml.mainpreferences inside a layout with a toolbar, and offers
 * static getters for three stored values. While the screen is in the foreground it listens for
 * changes to selectedPoiLang. The listener only marks a flag, and onPause acts on that flag, so
 * the lists are rebuilt once when the user leaves rather than on each change. The reset-lists
 * dialog runs the same rebuild steps at once.
 */
package gr.quavevan.android.AthensBook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.quavevan.android.AthensBook.lists.ListsDatabase;
import gr.quavevan.android.AthensBook.network.NetworkManager;

/**
 * Settings screen. Changing the POI language, or confirming "resetLists", clears the lists
 * database, zeroes both sync dates and starts a lists sync.
 */
public class SBPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Assigned only in setContentView, so onCreate checks it for null before styling it.
	 */
	private Toolbar	toolbar;
	
	/**
	 * Set by onSharedPreferenceChanged, then read and cleared in onPause.
	 */
	boolean poiLanguageChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mainpreferences);
		
		// UI
		final int quavevanGrey = getResources().getColor(R.color.cosmicalgrey);
		UiUtils.setStatusBarColor(getWindow(), quavevanGrey, true);
		if (toolbar != null) {
			toolbar.setBackgroundColor(quavevanGrey);
			toolbar.setTitle(R.string.settings_label);
			toolbar.setTitleTextColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// An elevation of 8 dp converted to pixels: with a display density of 2.0 this
				// gives 16.
				toolbar.setElevation((int) (8.0f * UiUtils.getDisplayDensity(getWindow())));
			}
		}
		
		// Relies on mainpreferences defining a preference keyed resetLists, because findPreference
		// returns null for an unknown key.
		findPreference("resetLists").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AthensBookDialogs.showYesNoDialog(SBPrefs.this, getString(R.string.sbprefs_refetch_lists_confirmation), new MaterialDialog.ButtonCallback() {
					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
					
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Lists are cleared before the sync dates are zeroed, and the lists sync
						// starts last.
						ListsDatabase.getInstance(SBPrefs.this).open();
						ListsDatabase.getInstance(SBPrefs.this).clearAll();
						resetSyncDates();
						NetworkManager.getInstance(SBPrefs.this).syncLists();
						dialog.dismiss();
					}
				});
				// Returning true tells the framework that the click was handled.
				return true;
			}
		});
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Wraps the preference content in a layout that holds a toolbar
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.actionbar_custom_preferences, new LinearLayout(this), false);
		toolbar = (Toolbar) contentView.findViewById(R.id.theToolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.theContent);
		// The requested layout is attached inside theContent, so the toolbar stays above it in the
		// wrapper.
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
		// The whole wrapper replaces the window content, not only the preference layout.
		getWindow().setContentView(contentView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here to pair with the unregistering in onPause, so a return to the screen
		// hears language changes again.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		if (poiLanguageChanged) {
			// Cleared before the rebuild, so a later pause does not clear and sync again unless
			// the language changes anew.
			poiLanguageChanged = false;
			ListsDatabase.getInstance(this).open();
			ListsDatabase.getInstance(this).clearAll();
			resetSyncDates();
			NetworkManager.getInstance(this).syncLists();
		}
	}
	
	public static String getSelectedFuelType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to punl95 when the key has never been stored.
		return prefs.getString("selectedFuelType", "punl95");
	}
	
	public static int getSelectedPoiLang(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string and parsed here, with a default of 0; a non-numeric stored value
		// would throw NumberFormatException.
		return Integer.parseInt(prefs.getString("selectedPoiLang", "0"));
	}

	public static int getTrafficParameter(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Uses the same string-to-int rule as getSelectedPoiLang, with a default of 0.
		return Integer.parseInt(prefs.getString("trafficParameter", "0"));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Toggled, so that switching the language back and forth cancels out
		if (key.equals("selectedPoiLang")) {
			poiLanguageChanged = !poiLanguageChanged;
		}
	}
	
	private void resetSyncDates() {
		// Writes to the named preferences file, not the default file used by the getters above.
		// Because commit writes synchronously, both dates read 0 before syncLists is called.
		getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE)
			.edit().putLong("listsAndBookmarksLastSyncedDate", 0)
			.putLong("updateExistingBookmarksDate", 0).commit();
	}

}
