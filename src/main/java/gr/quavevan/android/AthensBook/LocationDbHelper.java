package gr.quavevan.android.AthensBook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Uses a prebuilt SQLite file from assets, copied into the app's databases directory on first use.
 * onCreate and onUpgrade are empty because the schema comes from that file.
 */
public class LocationDbHelper extends SQLiteOpenHelper {

	private Locale locale;
	private SQLiteDatabase database;
	private final Context context;
	private String databaseName = "locations.sqlite";
	private String databasePath;

	public LocationDbHelper(Context context, String freeDbName, Locale locale) {
		// The version is fixed at 1, so the helper never upgrades an existing copy.
		super(context, freeDbName, null, 1);
		databasePath = context.getApplicationInfo().dataDir + "/databases/";
		databaseName = freeDbName;
		this.locale = locale;
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void ensureDatabaseCopied() {
		boolean dbExists = databaseExists();
		if (!dbExists) {
			/*
			 * By calling this method an empty database will be created into the default system
			 * path of your application so we will be able to overwrite that database with
			 * our database.
			 */
			this.getReadableDatabase();
			// Closed so the empty file is not held open while the copy overwrites it.
			this.close();
			try {
				copyFromAssets();
			} catch (IOException e) {
				// A failed copy becomes an Error rather than a checked exception.
				throw new Error("Could not copy db.");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the
	 * application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			// Existence is tested by opening the file. Any open failure counts as missing and
			// leads to a copy over that path.
			checkDB = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
				SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database does't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	private void copyFromAssets() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = context.getAssets().open(databaseName);
		// Path to the just created empty db
		String outFileName = databasePath + databaseName;
		// Open the empty db as the output stream
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(outFileName);
			// Transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read() returns -1 at end of stream; the loop also stops on 0.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Close the streams
			if (myOutput != null) myOutput.close();
			myInput.close();
		}
	}

	public void openDatabase() {
		// Open the database
		String myPath = databasePath + databaseName;
		if (!databaseExists()) {
			ensureDatabaseCopied();
		}
		// Must be called before getLocationNames; getLocationNames closes the database, so call
		// this again before each query.
		database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public ArrayList<ArrayList<String>> getLocationNames() {
		String name1Column, name2Column;
		// On a Greek locale the "el" name columns are read.
		if (locale.getLanguage().equalsIgnoreCase("el")) {
			name1Column = "name1el";
			name2Column = "name2el";
		} else {
			name1Column = "name1";
			name2Column = "name2";
		}
		Cursor cursor = database.query("locations", new String[]{name1Column, name2Column, "lat",
			"lon"}, null, null, null, null, null);
		ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		// The table must hold at least one row: the do-while reads the first row without checking
		// the result of moveToFirst.
		cursor.moveToFirst();
		do {
			// Each entry holds [name1, name2, lat, lon], all as strings.
			ArrayList<String> location = new ArrayList<String>();
			location.add(cursor.getString(0));
			location.add(cursor.getString(1));
			location.add(cursor.getString(2));
			location.add(cursor.getString(3));
			result.add(location);
		} while (cursor.moveToNext());
		cursor.close();
		database.close();
		return result;
	}

}
