package gr.quavevan.android.AthensBook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.lists.PoiRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared UI utility functions that for example work independently from the
 * current activity.
 * 
 */

public class UiUtils {

	/**
	 * Get portrait/landscape display dimensions for height/width.
	 * 
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(final WindowManager windowManager) {
		final Display display = windowManager.getDefaultDisplay();
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= 13)
			display.getSize(point);
		else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}

		return point;
	}//getScreenSize

	/**
	 * Returns the real display size, using reflection on the raw size
	 * getters for older versions of Android.
	 * @param windowManager
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Point getRealScreenSize(final WindowManager windowManager) {
		Method getRawH = null;
		Method getRawW = null;
		final Display display = windowManager.getDefaultDisplay();
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= 17)
			display.getRealSize(point);
		else if (Build.VERSION.SDK_INT >= 13) {
			// If either raw getter is not found, the invoke in the next block throws and is
			// caught, so the point stays at 0 by 0.
			try {
				getRawH = Display.class.getMethod("getRawHeight");
				getRawW = Display.class.getMethod("getRawWidth");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				point.x = (Integer) getRawW.invoke(display);
				point.y = (Integer) getRawH.invoke(display);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		
		return point;
		
	}//getRealScreenSize


	public static int getScreenLayoutSize(final Resources resources) {
		// Masked value is one of the Configuration.SCREENLAYOUT_SIZE_* constants.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}//getScreenLayoutSize

	public static float getDisplayDensity(final Window window) {
		return window.getContext().getResources().getDisplayMetrics().density;
	}//getDisplayDensity

	public static int getActionBarHeight(final Resources resources,
			final Resources.Theme theme) {
		int actionBarHeight = 0;
		final TypedValue tv = new TypedValue();
		// Returns 0 when the theme does not define actionBarSize.
		if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					resources.getDisplayMetrics());
		}
		return actionBarHeight;
	}//getActionBarHeight

	public static int getStatusBarHeight(final Resources resources) {
		int statusBHeight = 0;
		final int resId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		// Returns 0 when the platform has no status_bar_height dimension or it cannot be read.
		if (resId > 0) {
			try {
				statusBHeight = resources.getDimensionPixelSize(resId);
			}
			catch (final Exception e) {
			}
		}
		return statusBHeight;
	}//getStatusBarHeight

	/**
	 * Copies 1024 bytes per pass until end of stream. Read or write errors end the copy silently,
	 * and neither stream is closed here, so the caller owns both.
	 */
	public static void copyStream(final InputStream is, final OutputStream os) {
		final byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = is.read(buffer, 0, buffer.length)) != -1)
				os.write(buffer, 0, len);
		}
		catch (final Exception e0) {

		}
	}//copyStream

	public static Date parseDate(final String value) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		// Null or unparseable input returns null. Parsing only needs a leading yyyy-MM-dd, so
		// trailing text such as a time part is ignored.
		if (value != null)
			try {
				date = dateFormatter.parse(value);
			}
			catch (final Exception e1) {
			}
		return date;
	}//parseDate

	/**
	 * Set the alpha/transparency of a view. If sdk is lower than Jellybean it
	 * will use setAlpha.
	 * 
	 * @param view
	 * @param value
	 */
	@SuppressLint("NewApi")
	public static void setImageAlpha(final ImageView view, final int value) {
		if (Build.VERSION.SDK_INT >= 16)
			view.setImageAlpha(value);
		else
			view.setAlpha(value);
	}// setImageAlpha

	@SuppressLint("NewApi")
	public static void setImageAlphaByIds(final View view,
			final ArrayList<Integer> imageViewIds, final int imageAlpha) {
		for (final int i : imageViewIds)
			if (Build.VERSION.SDK_INT >= 16)
				((ImageView) view.findViewById(i)).setImageAlpha(imageAlpha);
			else
				((ImageView) view.findViewById(i)).setAlpha(imageAlpha);
	}// setImageAlphaByIds

	public static void setTextColor(final View view, final int argb) {
		((TextView) view).setTextColor(argb);
	}// setTextColor

	public static void setTextColorByIds(final View view,
			final ArrayList<Integer> textviewIds, final int argb) {
		for (final int i : textviewIds)
			((TextView) view.findViewById(i)).setTextColor(argb);
	}// setTextColorByIds

	public static void setStatusBarColor(final Window window, final int color, final boolean applyOnlyIfLight) {
		if (Build.VERSION.SDK_INT >= 21) {
			// Only on API 21 and later. With applyOnlyIfLight, a light color is darkened by 0.15
			// in HSV value before use.
			window.setStatusBarColor(applyOnlyIfLight && isLightColor(color) ? darkenColor(color,0.15f) : color);
		}
	}
	
	/**
	 * Sets the drawable as the background of the specified View. The method
	 * setBackgroundDrawable was deprecated on API level 16.
	 * 
	 * @param view
	 * @param drawable
	 */
	@SuppressLint("NewApi")
	public static void setBackgroundCompat(final View view,
			final Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(drawable);
		else
			view.setBackgroundDrawable(drawable);
	}// setBackgroundCompat

	/**
	 * Will set a round background for the given image view.
	 * 
	 * @param window
	 * @param res
	 * @param imgView
	 * @param type
	 * @param strokeWidth
	 * @param cornerRadius
	 * @param iconResId
	 */
	public static void showMarkerIcon(final Window window,
			final Resources res, final ImageView imgView, final int type, final int strokeWidth,
			final int cornerRadius, final int iconResId) {

		final int color = getCategoryColor(type);
		if (color != -1) {
			final GradientDrawable shape = new GradientDrawable();
			// strokeWidth and cornerRadius are in dp and scaled to pixels here; for example a
			// stroke of 2 at density 1.5 becomes 3 px.
			final float scale = getDisplayDensity(window);
			shape.setColor(color);
			if (strokeWidth != 0)
				shape.setStroke((int) (strokeWidth * scale), res
						.getColor(R.color.listviewBgGray));
			if (cornerRadius != 0)
				shape.setCornerRadius(cornerRadius * scale);
			setBackgroundCompat(imgView, shape);
			imgView.setVisibility(View.VISIBLE);
			imgView.setImageResource(iconResId);
		}
		else
			imgView.setVisibility(View.INVISIBLE);
	}// showMarkerIcon

	public static int darkenColor(final int color, final float factor) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only bright colors (value above 0.8) are darkened, so 0.9 with factor 0.15 becomes 0.75.
		// HSVToColor returns a fully opaque color.
		if (hsv[2] > 0.8)
			hsv[2] -= factor;
		return Color.HSVToColor(hsv);
	}

	public static boolean isLightColor(final int color) {
		boolean isLight = true;
		if (Color.TRANSPARENT != color) {
			// Light means at least two of the three channels exceed 200; #F28F3B scores 1 (only
			// red is 242) and counts as dark.
			int score = 0;
			if (Color.red(color) > 200)
				score++;
			if (Color.green(color) > 200)
				score++;
			if (Color.blue(color) > 200)
				score++;
			if (score <= 1)
				isLight = false;
		}
		return isLight;
	}

	/**
	 * Returns the marker color of the given category.
	 */
	public static int getCategoryColor(final int category) {
		// Parallel to the categories list below: colors[i] belongs to categories.get(i), so both
		// must be edited together and in the same order.
		final int[] colors = new int[] { Color.parseColor("#4A9855"),
				Color.parseColor("#82584A"), Color.parseColor("#D05462"),
				Color.parseColor("#D05462"), Color.parseColor("#A0B75A"),
				Color.parseColor("#8A8A8A"), Color.parseColor("#B3DB5E"),
				Color.parseColor("#4F78BC"), Color.parseColor("#CB5453"),
				Color.parseColor("#AC62C6"), Color.parseColor("#F28F3B"),
				Color.parseColor("#829F69"), Color.parseColor("#8B5BBF") };

		// Same category order as in getCategoryIcon. Callers such as showMarkerIcon treat -1 as no
		// color.
		final List<Integer> categories = Arrays.asList(1, 2, 3, 30, 4, 99, 16, 12, 14, 10, 17, 11, 13);
		final int pos = categories.indexOf(category);
		return pos != -1 ? colors[pos] : -1; // return -1 on error
	}// getCategoryColor

	/**
	 * Returns the marker icon resource of the given category.
	 */
	public static int getCategoryIcon(final int category) {
		final int[] icons = new int[] { R.drawable.bookmark_pharm,
				R.drawable.bookmark_gas, R.drawable.bookmark_hosp,
				R.drawable.bookmark_doctor, R.drawable.bookmark_atm,
				R.drawable.bookmark_traffic, R.drawable.bookmark_smarket,
				R.drawable.bookmark_pubserv, R.drawable.bookmark_rest,
				R.drawable.bookmark_pat, R.drawable.bookmark_bar,
				R.drawable.bookmark_wine, R.drawable.bookmark_museum };

		// Must stay in the same order as the drawables above and as the list in getCategoryColor.
		final List<Integer> categories = Arrays.asList(1, 2, 3, 30, 4, 99, 16, 12, 14, 10, 17, 11, 13);
		final int pos = categories.indexOf(category);
		return pos != -1 ? icons[pos] : -1; // return -1 on error
	}// getCategoryIcon

	/**
	 * Check if type belongs to the restaurant, patisserie, bar, wine or
	 * museum categories.
	 */
	public static boolean isExtendedCategory(final int category) {
		final List<Integer> categories = Arrays.asList(14, 10, 17, 11, 13);
		return categories.contains(category);
	}// isExtendedCategory

	/**
	 * Set the error field background on the given view.
	 * 
	 * @param view
	 */
	public static void setErrorBackground(final View view) {

		// The view must be an EditText, or the cast throws.
		if (Build.VERSION.SDK_INT >= 11)
			((EditText) view)
					.setBackgroundResource(R.drawable.textview_errorfield);
		else
			((EditText) view)
					.setBackgroundResource(R.drawable.textview_errorfield_oldandroidversions);
	}// setErrorBackground

	/**
	 * Recycling bitmaps, will also clear the image view.
	 */
	public static void clearImage(final ImageView imgView) {
		if (imgView != null && imgView.getDrawable() != null) {
			// The image is detached from the view before recycling, so the view never draws a
			// recycled bitmap.
			final Drawable drawable = imgView.getDrawable();
			imgView.setImageBitmap(null);
			if (drawable instanceof BitmapDrawable)
				recycleBitmap(((BitmapDrawable) drawable).getBitmap());
		}
	}// clearImage

	/**
	 * Explicitly free up the memory held by your bitmaps.
	 */
	public static boolean recycleBitmap(final Bitmap bitmap) {
		if ((bitmap != null) && !bitmap.isRecycled()) {
			bitmap.recycle();
			return true;
		}
		return false;
	}// recycleBitmap

	@SuppressWarnings("deprecation")
	public static void setScaledBitmap(final ImageView imageView,
			final Bitmap bitmap, final int maxWidth, final int maxHeight) {

		// The smaller ratio keeps the aspect ratio and fits both bounds; 400x200 into 100x100
		// gives 0.25 and a 100x50 result. Bitmaps smaller than the bounds are scaled up.
		float factor = 0.0f;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		final float factor1 = (float) maxWidth / bitmapWidth;
		final float factor2 = (float) maxHeight / bitmapHeight;

		if (factor1 <= factor2)
			factor = factor1;
		else
			factor = factor2;

		final Matrix matrix = new Matrix();
		matrix.postScale(factor, factor);

		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();

		final Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmapWidth, bitmapHeight, matrix, true);

		final BitmapDrawable bitmapDrawable = new BitmapDrawable(scaledBitmap);

		final int newWidth = scaledBitmap.getWidth();
		final int newHeight = scaledBitmap.getHeight();
		imageView.setImageDrawable(bitmapDrawable);

		// The image view must sit inside a LinearLayout, or this cast throws.
		final LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) imageView
				.getLayoutParams();
		frameParams.width = newWidth;
		frameParams.height = newHeight;

		imageView.setLayoutParams(frameParams);
	}// setScaledBitmap

	/**
	 * Returns the connection type: "wifi", "fastcell" or "slowcell".
	 * 
	 * @param context
	 */
	@SuppressLint("InlinedApi")
	public static String getConnectionType(final Context context) {
		final AppService networkManager = NetworkManager
				.getInstance(context);

		// Any state that is neither connected nor an active fast cell type, including no
		// connection, falls through to "slowcell".
		if (networkManager.isOnWifi()) {
			return "wifi";
		}
		else if (networkManager.isOnMobileData()) {
			// Values are TelephonyManager network type codes.
			final ArrayList<Integer> fastTypes = new ArrayList<Integer>(
					Arrays.asList(3, 8, 10, 9)); // UMTS, HSDPA, HSUPA, HSPA
			if (Build.VERSION.SDK_INT >= 11)
				fastTypes.add(13); // LTE, api 11
			if (Build.VERSION.SDK_INT >= 13)
				fastTypes.add(15); // HSPA+, api 13
			final TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null && fastTypes.contains(manager.getNetworkType()))
				return "fastcell";
		}
		return "slowcell";
	}

	/**
	 * Calculate image sample size.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options,
			final int reqWidth, final int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// reqWidth and reqHeight must be positive; with 0 the loop condition never fails. Example:
		// 2000x1000 with 500x250 requested gives 4, decoding to 500x250.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double inSampleSize as long as the halved height or the halved
			// width is still at least the requested size.
			while ((halfHeight / inSampleSize) >= reqHeight
					|| (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}// calculateInSampleSize

	/**
	 * Check if device has an app that can handle market urls.
	 * 
	 * @param pckManager
	 */
	public static boolean hasMarketApp(final PackageManager pckManager) {
		boolean installed = false;
		boolean installed2 = false;

		try {
			pckManager.getPackageInfo("com.google.market", 0);
			installed = true;
		}
		catch (final PackageManager.NameNotFoundException e) {
			installed = false;
		}
		try {
			pckManager.getPackageInfo("com.android.vending", 0);
			installed2 = true;
		}
		catch (final PackageManager.NameNotFoundException e) {
			installed2 = false;
		}

		// Either store package counts as a market app.
		if (installed || installed2)
			return true;

		return false;
	}// hasMarketApp

	public static JSONObject toJson(final PoiRecord point) {

		if (point == null)
			return null;

		// Null fields are left out rather than written as null.
		final int type = point.getType();
		final JSONObject data = new JSONObject();

		try {

			if (point.getName() != null)
				data.put("name", point.getName());

			if (point.getStreet() != null)
				data.put("street", point.getStreet());

			if (point.getArea() != null)
				data.put("area", point.getArea());

			if (point.getSlug() != null)
				data.put("slug", point.getSlug());

			if (point.getTelephone() != null)
				data.put("telephone", point.getTelephone());

			data.put("id", point.getPoiId());
			data.put("lat", point.getLatitude());
			data.put("long", point.getLongitude());

			// For types 14 and 17 the same getters fill different keys, such as getMetadata2 as
			// delivery or outdoor_area.
			if (type == 14) {

				if (point.getCategory() != null)
					data.put("type", point.getCategory());

				if (point.getMetadata2() != null)
					data.put("delivery", point.getMetadata2());

				if (point.getMetadata3() != null)
					data.put("pricerange", point.getMetadata3());
			}
			else if (type == 17) {

				if (point.getCategory() != null)
					data.put("type", point.getCategory());

				if (point.getMetadata2() != null)
					data.put("outdoor_area", point.getMetadata2());

				if (point.getMetadata3() != null)
					data.put("hasfood", point.getMetadata3());
			}
		}
		catch (final Exception e) {
		}

		return data;
	}// toJson

	/**
	 * Remove the focus from the given edit text and hide the soft keyboard.
	 * 
	 * @param editText
	 * @param context
	 */
	public static void hideKeyboard(final EditText editText, final Context context) {
		editText.clearFocus();
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}// hideKeyboard
}//class end
