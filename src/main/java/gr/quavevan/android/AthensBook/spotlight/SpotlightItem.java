package gr.quavevan.android.AthensBook.spotlight;

import android.os.Parcel;
import android.os.Parcelable;

import gr.quavevan.android.AthensBook.UiUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One spotlight video: filled from the list's JSON by SpotlightPoiList and handed to
 * SpotlightVideoActivity under the intent key "spotItem".
 */
public class SpotlightItem implements Parcelable {
	public String title;
	public String context;
	public String description;
	public int id;
	public int abKind;
	public int abId;
	public int runtime = -1;			// seconds, -1 when unknown
	public String thumbUrl;
	public String shareUrl;
	public String streamHls;
	public String streamMpeg4;
	public String datePublished;		// yyyy-MM-dd
	public boolean featured;

	public SpotlightItem() {
	}

	/**
	 * The runtime as m:ss, for example 95 gives "1:35".
	 */
	public String formatRuntime() {
		return String.format(Locale.US, "%d:%02d", runtime / 60, runtime % 60);
	}

	/**
	 * The publishing date in the device's medium date style, or the raw value when it does not parse.
	 */
	public String getDate() {
		Date date = UiUtils.parseDate(datePublished);
		return (date == null) ? datePublished : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	private SpotlightItem(Parcel in) {
		title = in.readString();
		context = in.readString();
		description = in.readString();
		id = in.readInt();
		abKind = in.readInt();
		abId = in.readInt();
		runtime = in.readInt();
		thumbUrl = in.readString();
		shareUrl = in.readString();
		streamHls = in.readString();
		streamMpeg4 = in.readString();
		datePublished = in.readString();
		featured = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(context);
		dest.writeString(description);
		dest.writeInt(id);
		dest.writeInt(abKind);
		dest.writeInt(abId);
		dest.writeInt(runtime);
		dest.writeString(thumbUrl);
		dest.writeString(shareUrl);
		dest.writeString(streamHls);
		dest.writeString(streamMpeg4);
		dest.writeString(datePublished);
		dest.writeInt(featured ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SpotlightItem> CREATOR = new Parcelable.Creator<SpotlightItem>() {
		public SpotlightItem createFromParcel(Parcel in) {
			return new SpotlightItem(in);
		}

		public SpotlightItem[] newArray(int size) {
			return new SpotlightItem[size];
		}
	};
}
