/*
 * Draws colored road segments from the traffic database onto map tiles. For each tile it finds the
 * segments with a point inside the tile's bounds, loads each segment's points in seq order,
 * projects them to tile pixels and strokes a path colored by condition over a blurred black
 * shadow. drawTile returns true once any segment row is found, letting BaseTileProvider encode the
 * bitmap. With no rows it returns false and the tile becomes NO_TILE.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;

public class TrafficTileProvider extends BaseTileProvider {

	@SuppressWarnings("unused")
	private Context context;

	private SQLiteDatabase database;
	Paint paint;

	TrafficTileProvider(Context context) {
		Log.d("AthensBook", "Creating tile provider");

		this.context = context;

		// Shadow paint: a black stroke blurred with radius 3, drawn offset under each segment.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

		TrafficDatabaseHelper dbHelper = new TrafficDatabaseHelper(
				"traffic.sqlite", this.context);
		// Opened once here and used by every later tile request.
		database = dbHelper.getReadableDatabase();

	}

	@Override
	public Tile getTile(int tx, int ty, int zoom) {

		return super.getTile(tx, ty, zoom);

	}

	@Override
	boolean drawTile(Canvas c, TileProjection projection, int zoom) {

		boolean drewSomething = false;

		LatLngBounds bounds = projection.getBounds();

		// Above zoom 14 the search box grows by 0.002 degrees on every side, so points just past
		// the tile edge also match. At zoom 14 and below the box is exactly the tile bounds.
		float boost = 0f;
		if (zoom > 14) {
			boost = 0.002f;
		}

		String[] params = {
				Double.toString(bounds.southwest.latitude - boost),
				Double.toString(bounds.southwest.longitude - boost),
				Double.toString(bounds.northeast.latitude + boost),
				Double.toString(bounds.northeast.longitude + boost) };

		// A segment matches when any of its points lies in the box. Ordering by condition
		// ascending draws higher conditions last, so red lies over orange and orange over green.
		Cursor segmentCursor = database
				.rawQuery(
						"SELECT distinct p.sid, s.condition from segpoints p, segments s ON s.sid = p.sid AND p.lat > ? AND p.lon > ? AND p.lat <= ? AND p.lon <= ? ORDER by s.condition ASC",
						params);

		TileProjection.WorldPoint drawPoint = new TileProjection.WorldPoint(0,
				0);

		while (segmentCursor.moveToNext()) {

			String segment = segmentCursor.getString(0);

			drewSomething = true;

			Paint segmentPaint = new Paint();

			int condition = segmentCursor.getInt(1);

			// Condition 0 is skipped with no path drawn. 1 is green, 2 is dashed orange (5 on, 10
			// off) and 3 is red; other values keep the new Paint's default color.
			switch (condition) {
			case 0:
				continue;
			case 1: // Green
				segmentPaint.setColor(Color.GREEN);
				break;
			case 2: // Orange
				segmentPaint.setColor(Color.rgb(255, 132, 0));
				if (zoom > 14) {
					float[] myIntervalsSpacing = new float[] { 5.0f, 10.0f };
					DashPathEffect dashPathEffectOrange = new DashPathEffect(
							myIntervalsSpacing, 0);
					segmentPaint.setPathEffect(dashPathEffectOrange);
				} else {
					float[] myIntervalsSpacing = new float[] { 5.0f, 10.0f };
					DashPathEffect dashPathEffectOrange = new DashPathEffect(
							myIntervalsSpacing, 0);
					segmentPaint.setPathEffect(dashPathEffectOrange);
				}

				break;
			case 3: // Red
				segmentPaint.setColor(Color.RED);
				break;
			default:
				break;
			}

			// Stroke width is 3 up to zoom 12, 5 at zoom 13 and 8 from zoom 14 up.
			segmentPaint.setStrokeWidth(3);

			if (zoom > 14) {
				segmentPaint.setStrokeWidth(8);
			} else if (zoom > 13) {
				segmentPaint.setStrokeWidth(8);
			} else if (zoom > 12) {
				segmentPaint.setStrokeWidth(5);
			}

			segmentPaint.setAntiAlias(true);
			segmentPaint.setStyle(Paint.Style.STROKE);
			segmentPaint.setStrokeCap(Paint.Cap.SQUARE);
			segmentPaint.setStrokeJoin(Paint.Join.ROUND);

			Path drawPath = new Path();

			String[] fields = { "lat", "lon", "seq" };

			// Each matching segment is drawn whole, not just its points inside the box; anything
			// outside the canvas is clipped.
			Cursor cursor = database.query("segpoints", fields, "sid = ?",
					new String[] { segment }, null, null, "seq asc");

			int current = 0;

			while (cursor.moveToNext()) {

				double latDouble = cursor.getDouble(0);
				double lonDouble = cursor.getDouble(1);

				LatLng point = new LatLng(latDouble, lonDouble);

				// The first point starts the path and each later point adds a line to it.
				if (current == 0) {
					current = 1;

					projection.toTilePixel(point, drawPoint);
					float x = (float) (drawPoint.xCoord);
					float y = (float) (drawPoint.yCoord);

					drawPath.moveTo(x, y);

				} else {
					projection.toTilePixel(point, drawPoint);
					float x = (float) (drawPoint.xCoord);
					float y = (float) (drawPoint.yCoord);

					drawPath.lineTo(x, y);
				}
			}
			cursor.close();

			// Blurred shadow under the segment
			if (android.os.Build.VERSION.SDK_INT > 10) {
				c.save();
				c.translate(2.0f, 2.0f);
				c.drawPath(drawPath, paint);
				c.restore();
			}

			c.drawPath(drawPath, segmentPaint);

		}
		segmentCursor.close();
		return drewSomething;
	}
}
