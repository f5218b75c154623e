/*
 * Adapts a JSONArray, one element per row, to a RecyclerView. Holder creation runs
 * onCreateViewHolder → createHolder → createViewHolder → newViewHolder, and binding runs
 * onBindViewHolder → onBindCell → bindCell → bindHolder. A subclass overrides one link in each
 * chain and supplies the row layout through getLayoutId. The shared items array is the only source
 * of the row count. Protected helpers set up image badges from integer flags in a row's JSON
 * object, and show or hide up to four corner badge views by count.
 */
package gr.quavevan.android.AthensBook.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCellAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Used only by bindBadges, to read the badge size from dimension resources.
     */
    protected Context context = null;
    /**
     * Rows to display; subclasses replace it through setItems, and null yields zero rows.
     */
    protected JSONArray items = null;

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout always comes from getLayoutId(). attachToRoot is false because RecyclerView
        // attaches the returned view itself.
        return createHolder(LayoutInflater.from(parent.getContext())
                .inflate(getLayoutId(), parent, false));
    }

    @SuppressWarnings("unchecked")
    protected T createHolder(View itemView) {
        // The cast is unchecked under erasure, so a holder of the wrong class only fails later,
        // where it is used as a T.
        return (T) createViewHolder(itemView);
    }

    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return newViewHolder(itemView);
    }

    public RecyclerView.ViewHolder newViewHolder(View itemView) {
        // The default yields no holder, so a subclass must override this or an earlier link to
        // supply a real one.
        return null;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        onBindCell(holder, position);
    }

    public void onBindCell(RecyclerView.ViewHolder holder, int position) {
        bindCell(holder, position);
    }

    @SuppressWarnings("unchecked")
    public void bindCell(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast back to T, mirroring createHolder; holders reaching here are those that
        // createHolder produced.
        bindHolder((T) holder, position);
    }

    /**
     * Empty by default; a subclass either overrides this or overrides an earlier link such as
     * onBindViewHolder.
     */
    public void bindHolder(T holder, int position) {
    }

    @Override
    public int getItemCount() {
        return (items!=null)? items.length():0;
    }

    public int getLayoutId() {
        // A subclass must override this, because onCreateViewHolder inflates whatever id is
        // returned.
        return 0;
    }

    /**
     * The inflated layout is taken from getLayoutId(), not from this constructor's layoutId
     * argument.
     */
    public JsonCellAdapter(Context ctx, int layoutId, JSONArray data) {
        context = ctx;
        items = data;
    }

    protected void setItems(JSONArray data) {
        items = data;
    }

    protected void bindBadges(JSONObject poi, ImageView badge1, Bitmap image1, String flag1,
                              ImageView badge2, Bitmap image2, String flag2) throws JSONException {
        // The dimensions come back as floats, and the cast drops any fractional pixels before they
        // are passed as the badge width and height.
        bindBadgesSized(poi, badge1, image1, flag1, badge2, image2, flag2,
                (int) context.getResources().getDimension(R.dimen.general_cell_badge_width),
                (int) context.getResources().getDimension(R.dimen.general_cell_badge_height));
    }

    protected void bindBadgesSized(JSONObject poi, ImageView badge1, Bitmap image1, String flag1,
            ImageView badge2, Bitmap image2, String flag2, int w, int h) throws JSONException {
        if (poi!=null) {
            // A badge counts as shown only when its view, bitmap and flag name are all given and
            // poi holds that flag with the int value 1; a non-numeric flag value makes getInt
            // throw a JSONException out of this method.
            boolean badge1Hidden = !(badge1 != null && image1 != null && flag1 != null && poi.has(flag1) && poi.getInt(flag1) == 1);
            boolean badge2Hidden = !(badge2 != null && image2 != null && flag2 != null && poi.has(flag2) && poi.getInt(flag2) == 1);

            // When only the second badge applies, its image moves into the first slot so that
            // badges always fill from slot 1. For example, flag1 = 0 and flag2 = 1 puts image2 in
            // badge1. The unused slot is INVISIBLE here, so it keeps its layout space.
            if (badge1Hidden && badge2Hidden) {
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
            } else if (badge1Hidden) {
                badge1.setImageBitmap(image2);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image2, w, h);
                badge2.setVisibility(View.INVISIBLE);
            } else if (badge2Hidden) {
                badge1.setImageBitmap(image1);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image1, w, h);
                badge2.setVisibility(View.INVISIBLE);
            } else {
                badge1.setImageBitmap(image1);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image1, w, h);
                badge2.setImageBitmap(image2);
                badge2.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge2, image2, w, h);
            }
        }

    }

    /**
     * Same choice of slots as bindBadgesSized, except that the unused second slot becomes GONE and
     * gives up its layout space.
     */
    protected void bindBadgesGone(JSONObject poi, ImageView badge1, Bitmap image1, String flag1,
                              ImageView badge2, Bitmap image2, String flag2, int w, int h) throws JSONException {
        if (poi!=null) {
            boolean badge1Hidden = !(badge1 != null && image1 != null && flag1 != null && poi.has(flag1) && poi.getInt(flag1) == 1);
            boolean badge2Hidden = !(badge2 != null && image2 != null && flag2 != null && poi.has(flag2) && poi.getInt(flag2) == 1);

            if (badge1Hidden && badge2Hidden) {
                badge1.setVisibility(View.GONE);
                badge2.setVisibility(View.GONE);
            } else if (badge1Hidden) {
                badge1.setImageBitmap(image2);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image2, w, h);
                badge2.setVisibility(View.GONE);
            } else if (badge2Hidden) {
                badge1.setImageBitmap(image1);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image1, w, h);
                badge2.setVisibility(View.GONE);
            } else {
                badge1.setImageBitmap(image1);
                badge1.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge1, image1, w, h);
                badge2.setImageBitmap(image2);
                badge2.setVisibility(View.VISIBLE);
                UiUtils.setScaledBitmap(badge2, image2, w, h);
            }
        }

    }

    protected void showBadges(ImageView topLeft, ImageView topRight, ImageView bottomLeft, ImageView bottomRight, int num) {
        // cases 3 and 2 fall through, so each also shows the badges of the cases below it
        switch(num) {
            // num 2 makes topRight and topLeft visible. No case from 1 to 3 hides a view, so views
            // made visible by an earlier bind stay visible, and bottomRight is left unchanged.
            case 3:
                bottomLeft.setVisibility(View.VISIBLE);
            case 2:
                topRight.setVisibility(View.VISIBLE);
            case 1:
                topLeft.setVisibility(View.VISIBLE);
                break;
            // Only this case touches bottomRight; it shows that badge alone.
            case 4:
                bottomLeft.setVisibility(View.INVISIBLE);
                topRight.setVisibility(View.INVISIBLE);
                topLeft.setVisibility(View.INVISIBLE);
                bottomRight.setVisibility(View.VISIBLE);
                break;
            // Zero, negative or larger counts hide the three other badges and leave bottomRight as
            // it was.
            default:
                bottomLeft.setVisibility(View.INVISIBLE);
                topRight.setVisibility(View.INVISIBLE);
                topLeft.setVisibility(View.INVISIBLE);
                break;
        }

    }
}
