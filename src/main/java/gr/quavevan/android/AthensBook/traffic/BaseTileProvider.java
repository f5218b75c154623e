/*
 * Serves map tiles by letting a subclass draw onto a 256-pixel square bitmap and then encoding
 * that bitmap as PNG. getTile builds a TileProjection for the requested tile, takes this thread's
 * bitmap from the ThreadLocal cache, clears it, and passes both to drawTile. A false return from
 * drawTile becomes NO_TILE instead of an encoded image. Each thread reuses its own bitmap, so
 * concurrent tile requests never draw into the same one.
 */
package gr.quavevan.android.AthensBook.traffic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/*
 * Renders map tiles onto a per-thread reusable bitmap and returns them as PNG.
 */
public abstract class BaseTileProvider implements TileProvider {
    @SuppressWarnings("unused")
	private static final String TAG = BaseTileProvider.class.getSimpleName();

    private static int tileSize = 256;
    private TileBitmapCache bitmapCache;

    public BaseTileProvider() {
        bitmapCache = new TileBitmapCache();
    }
    @Override
    public Tile getTile(int tx, int ty, int zoom) {
        TileProjection projection = new TileProjection(tileSize, tx, ty, zoom);

        Bitmap bitmap = obtainBitmap();
        Canvas canvas = new Canvas(bitmap);

        if (!drawTile(canvas, projection, zoom)) {
            return TileProvider.NO_TILE;
        }
        byte[] pngBits = toPngBytes(bitmap);

        return new Tile(tileSize, tileSize, pngBits);
    }

    private Bitmap obtainBitmap() {
        Bitmap bitmap = bitmapCache.get();
        // The cached bitmap still holds the previous tile's drawing, so it is cleared to
        // transparent before it is reused.
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    private static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    abstract boolean drawTile(Canvas c, TileProjection projection, int zoom);

    class TileBitmapCache extends ThreadLocal<Bitmap> {

        @Override
        protected Bitmap initialValue() {
            return createBitmap();
        }

        protected Bitmap createBitmap() {
            return Bitmap.createBitmap(tileSize, tileSize,
                    Bitmap.Config.ARGB_8888);
        }
    }

}
