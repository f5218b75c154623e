/*
 * Holds one traffic report (a free-text description, a Greek type label, a street and a map
 * position) and lets it travel between Android components as a Parcelable. Two static tables, both
 * keyed by the same Greek type labels and built once when the class loads, turn a type into an
 * English label and into a drawable icon. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import gr.quavevan.android.AthensBook.R;

import java.util.HashMap;

public class TrafficEvent implements Parcelable {

	/**
	 * Lets Parcel and Bundle rebuild events, as getParcelableArrayList does; each element is
	 * rebuilt through the Parcel constructor.
	 */
	public static final Creator<TrafficEvent> CREATOR = new Creator<TrafficEvent>() {
		public TrafficEvent createFromParcel(Parcel in) {
			return new TrafficEvent(in);
		}

		public TrafficEvent[] newArray(int size) {
			return new TrafficEvent[size];
		}
	};
	private String description;
	/**
	 * Raw Greek type label; it is the key into both static tables, and getType(true) returns it
	 * unchanged.
	 */
	private String type;
	private String street;
	private LatLng location;

	public TrafficEvent(String description, String type, String street, LatLng latLng) {
		this.description = description;
		this.type = type;
		this.street = street;
		location = latLng;
	}

	/**
	 * Reads in the order writeToParcel writes: description, type, street, latitude, longitude.
	 * Java evaluates arguments left to right, so the first readDouble becomes the latitude.
	 */
	public TrafficEvent(Parcel p) {
		description = p.readString();
		type = p.readString();
		street = p.readString();
		location = new LatLng(p.readDouble(), p.readDouble());
	}

	private static final HashMap<String, String> englishNames;
	private static final HashMap<String, Integer> iconIds;


	/**
	 * Labels absent from this table still get the caution icon through iconResourceFor. Both
	 * spellings Άγνωστη and Άγνωστο are keys, so either one maps to caution.
	 */
	private static HashMap<String, Integer> buildIconMap() {
		HashMap<String, Integer> m = new HashMap<>();
		m.put("Μαθητική Παρέλαση", R.drawable.caution);
		m.put("Οδός Κλειστή", R.drawable.noentry);
		m.put("Όχημα", R.drawable.siren);
		m.put("Στρατιωτική Παρέλαση", R.drawable.caution);
		m.put("Χώρος Εργοταξίου", R.drawable.roadworks);
		m.put("Άγνωστη", R.drawable.caution);
		m.put("Οδοποιία", R.drawable.roadworks);
		m.put("Έργα Μετρό", R.drawable.roadworks);
		m.put("Αθλητικη Διοργάνωση", R.drawable.caution);
		m.put("Εργασίες Συντήρησης", R.drawable.roadworks);
		m.put("Κυκλοφοριακή Συμφόρηση", R.drawable.caution);
		m.put("Συναυλία", R.drawable.caution);
		m.put("Πλημμυρισμένο Οδόστρωμα", R.drawable.caution);
		m.put("Τελετή", R.drawable.caution);
		m.put("Διαδήλωση", R.drawable.loudspeaker);
		m.put("Εμπόδια Στο Οδόστρωμα", R.drawable.caution);
		m.put("Πορεία", R.drawable.loudspeaker);
		m.put("Λωρίδα Κυκλοφορίας Κλειστή", R.drawable.closedlane);
		m.put("Άγνωστο", R.drawable.caution);
		m.put("Τροχαίο Ατύχημα", R.drawable.siren);
		m.put("Εργασίες Ασφαλτόστρωσης", R.drawable.roadworks);
		m.put("Διακοπή Κυκλοφορίας", R.drawable.noentry);
		m.put("Λάδια Στο Οδόστρωμα", R.drawable.caution);
		m.put("Φωτιά Σε Όχημα", R.drawable.siren);
		m.put("Εργασίες Διαγράμμισης", R.drawable.roadworks);
		m.put("Καθίζηση Οδοστρώματος", R.drawable.caution);
		m.put("Έργα Υποδομής", R.drawable.roadworks);
		m.put("Πανηγύρι", R.drawable.caution);
		m.put("Συγκέντρωση", R.drawable.loudspeaker);
		m.put("Λαϊκή Αγορά", R.drawable.farmersmarket);
		return m;
	}

	/**
	 * Its keys are the icon table's keys; a label missing here makes getType(false) and
	 * englishName return null.
	 */
	private static HashMap<String, String> buildNameMap() {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("Οδός Κλειστή", "Road Closed");
		m.put("Όχημα", "Vechicle");
		m.put("Μαθητική Παρέλαση", "School Parade");
		m.put("Στρατιωτική Παρέλαση", "Military Parade");
		m.put("Χώρος Εργοταξίου", "Construction Site");
		m.put("Άγνωστη", "Unknown");
		m.put("Οδοποιία", "Roadworks");
		m.put("Έργα Μετρό", "Metro Works");
		m.put("Αθλητικη Διοργάνωση", "Sport Event");
		m.put("Εργασίες Συντήρησης", "Maintenance Works");
		m.put("Κυκλοφοριακή Συμφόρηση", "Traffic Congestion");
		m.put("Συναυλία", "Concert");
		m.put("Πλημμυρισμένο Οδόστρωμα", "Flooded Road");
		m.put("Τελετή", "Ceremony");
		m.put("Διαδήλωση", "Public Demonstration");
		m.put("Εμπόδια Στο Οδόστρωμα", "Obstacles on the Road");
		m.put("Πορεία", "Protest March");
		m.put("Λωρίδα Κυκλοφορίας Κλειστή", "Lane Closed");
		m.put("Άγνωστο", "Unknown");
		m.put("Τροχαίο Ατύχημα", "Car Accident");
		m.put("Εργασίες Ασφαλτόστρωσης", "Road Construction");
		m.put("Διακοπή Κυκλοφορίας", "Traffic Blocked");
		m.put("Λάδια Στο Οδόστρωμα", "Oil on the Road Surface");
		m.put("Φωτιά Σε Όχημα", "Fire on Vehicle");
		m.put("Εργασίες Διαγράμμισης", "Road Marking in Progress");
		m.put("Καθίζηση Οδοστρώματος", "Road Deterioration");
		m.put("Έργα Υποδομής", "Infrastructure Works");
		m.put("Πανηγύρι", "Festival");
		m.put("Συγκέντρωση", "Gathering");
		m.put("Λαϊκή Αγορά", "Farmers' Market");
		return m;
	}

	static {
		// Runs once at class load, before any lookup, so the final maps are ready for the static
		// helpers; the two builds are independent, so their order does not matter.
		englishNames = buildNameMap();
		iconIds = buildIconMap();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A null or unlisted label finds no entry and falls back to caution. For example, Συναυλία
	 * gives caution and Πορεία gives loudspeaker.
	 */
	public static int iconResourceFor(String type) {
		return iconIds.get(type) != null ? iconIds.get(type) : R.drawable.caution;
	}

	public String getStreet() {
		return street;
	}

	/**
	 * With greek true the stored label comes back as is; otherwise the English name does. For
	 * example, Τροχαίο Ατύχημα becomes Car Accident, and a label not in the table gives null.
	 */
	public String getType(boolean greek) {
		return greek ? type : englishNames.get(type);
	}

	public static String englishName(String greekName) {
		return englishNames.get(greekName);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format the Parcel constructor reads back; changing one side
		// without the other puts values into the wrong fields.
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(street);
		dest.writeDouble(location.latitude);
		dest.writeDouble(location.longitude);
	}

}
