/*
 * Sorting helpers and a few list utilities for JSON POI arrays. Each sortBy method copies the
 * array's objects into a list and sorts it with one comparator. For popularity and rating the list
 * is then reversed so the highest values come first. The result is a new JSONArray, or null if an
 * element cannot be read as an object. Comparators never throw on missing fields: they use
 * defaults or compare as equal. formatDistance needs the Context given to the constructor, while
 * callContact and getTitleResource use no instance state.
 */
package gr.quavevan.android.AthensBook.poi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class that contains several sorting methods for Poi lists.
 */

public class PoiSorter {

    /**
     * Only formatDistance reads this. With the no-argument constructor it stays null, and every
     * distance formats as "0".
     */
    private Context context = null;

    public PoiSorter() {
     }

    public PoiSorter(Context c) {
        this.context = c;
    }



    /**
     * Generates a call-contact dialog for a poi.
     *
     * @param activity
     * @param poiType
     * @param item
     */
    public void callContact(final Activity activity, final int poiType, final JSONObject item) {
        final String tel;
        final int id;

        try {
            // Two shapes are accepted: "telephone" with "id", or "tel" with "itemId", and
            // "telephone" wins if both exist. An object with neither key shows no dialog. A
            // missing or non-integer id throws JSONException, which is swallowed, so no dialog
            // appears in that case either.
            if (item.has("telephone")) {
                tel = item.getString("telephone");
                id = item.getInt("id");
            }
            else if (item.has("tel")) {
                id = item.getInt("itemId");
                tel = item.getString("tel");
            }
            else {
                return;
            }
            AthensBookDialogs.showCallNumberDialog(activity, poiType, id, tel);
        } catch (JSONException e) {
            // do nothing...
        }
    }

    /**
     * Sorts a poi list by "featured".
     *
     * @param data
     * @return
     */
    public JSONArray sortByFeatured(JSONArray data) {
        // Featured POIs come first; the rest keep their input order because FeaturedComparator
        // calls them equal.
        return sortWith(data, new FeaturedComparator(), "FEATURED");
    }

    /**
     * Sorts a poi list by date.
     *
     * @param data
     * @return
     */
    public JSONArray sortByDate(JSONArray data) {
        return sortWith(data,new DateComparator(), "DATE");
    }

    /**
     * Sort a poi list by name.
     *
     * @param data
     * @return
     */
    public JSONArray sortByName(JSONArray data) {
        return sortWith(data,new NameComparator(), "NAME");
    }

    /**
     * Sorts a poi list by popularity.
     *
     * @param data
     * @return
     */
    public JSONArray sortByPopularity(JSONArray data) {
        // Reads each POI's "rating" field. Once sortWith reverses the ascending sort, the highest
        // rating comes first.
        return sortWith(data,new PopularityComparator(), "POPULARITY");
    }

    /**
     * Sorts the poi list by price range.
     *
     * @param data
     * @return
     */
    public JSONArray sortByPrice(JSONArray data) {
        return sortWith(data,new PriceComparator(), "PRICE");
    }

    /**
     * Sorts a poi list by rating.
     *
     * @param data
     * @return
     */
    public JSONArray sortByRating(JSONArray data) {
        // POIs with more than four ratings rank ahead, then the highest "overallRating", once
        // sortWith reverses the ascending sort.
        return sortWith(data,new RatingComparator(), "RATING");
    }

    /**
     * Sorts a poi list by distance.
     *
     * @param data
     * @return
     */
    public JSONArray sortByDistance(JSONArray data) {
        // Nearest first, with no reversal.
        return sortWith(data,new DistanceComparator(), "DISTANCE");
    }


    /**
     * Sort the list with a given comparator class.
     *
     * @param data the list to be sorted.
     * @param cmp the given comparator
     * @param orderLabel the order's name, for the error log and to pick the orders to reverse.
     * @return a sorted list.
     */
    private JSONArray sortWith(JSONArray data, Comparator<JSONObject> cmp, String orderLabel) {

        // Stays null if any element is not a JSON object, so callers get null rather than a
        // partial list.
        JSONArray newPois = null;

        try {
           List<JSONObject> jsonValues = new ArrayList<>();
           for (int i = 0; i < data.length(); i++) {
               jsonValues.add(data.getJSONObject(i));
           }

           // Collections.sort is stable, so pairs a comparator calls equal keep their relative
           // input order.
           Collections.sort(jsonValues, cmp);

           // The POPULARITY and RATING comparators rank the preferred item as larger, so the
           // ascending result is reversed to put it first. Example: ratings 3.5, 4.2 and 4.8 sort
           // to 3.5, 4.2, 4.8 and come out as 4.8, 4.2, 3.5. The reversal also flips the order of
           // items that compared equal.
           if (orderLabel.equals("POPULARITY") || orderLabel.equals("RATING") || orderLabel.equals("")) {
               Collections.reverse(jsonValues);
           }
           // The input array is only read, never reordered.
           newPois = new JSONArray(jsonValues);

       } catch (JSONException e) {
           e.printStackTrace();
           Log.e("AthensBook","ERROR WHILE SORTING BY " + orderLabel);
       }

       return newPois;
   }


   /**
    * Values of 1000 m or more are shown in kilometres with one decimal, smaller ones in whole
    * metres, each followed by its unit string. Example: 1530 gives "1.5" plus the kilometre text,
    * and 999.6 gives "1000" plus the metre text. String.format uses the default locale, so the
    * decimal separator can be a comma.
    */
   public String formatDistance(double distInMeters) {

       String distance = "0";
       if (this.context != null) {
           if (distInMeters >= 1000) {
               distance = String.format("%.1f" + context.getResources().getString(R.string.kilometre), distInMeters / 1000f);
           } else {
               distance = String.format("%.0f" + context.getResources().getString(R.string.metre), distInMeters);
           }
       }
       return distance;
   }

    /**
     * Larger means better. When exactly one side has more than four ratings ("totalRatingCount"),
     * that side is larger. Otherwise the higher "overallRating" is larger, and on equal ratings
     * the nearer POI is larger. Missing counts and ratings read as 0, and a tie with a missing
     * distance compares equal.
     */
    protected class RatingComparator<T> implements Comparator<T> {

        public int compare(Object a, Object b) {

            int valA = 0;
            double rating1 = 0;
            try {
                rating1 = ((JSONObject) a).getDouble("overallRating");
            } catch (Exception e) {
                // ignore errors..
            }
            try {
                valA = ((JSONObject) a).getInt("totalRatingCount");
            } catch (Exception e) {
                // ignore errors..
            }

            int valB = 0;
            double rating2 = 0;
            try {
                rating2 = ((JSONObject) b).getDouble("overallRating");
            } catch (Exception e) {
                // ignore errors..
            }
            try {
                valB = ((JSONObject) b).getInt("totalRatingCount");
            } catch (Exception e) {
                // ignore errors..
            }

            // Example: A rated 4.9 by 3 users and B rated 4.1 by 12 users gives -1 here. After the
            // reversal in sortWith, B is listed before A.
            if (!((valA > 4) && (valB > 4)) && ((valA > 4) || (valB > 4))) {
                if (valA > 4) {
                    return 1;
                }
                if (valB > 4) {
                    return -1;
                }
            }

            if (rating1 > rating2) {
                return 1;
            } else
            if (rating1 < rating2) {
                return -1;
            } else {
                try {
                    double distance1 = ((JSONObject) a).getDouble("distance");
                    double distance2 = ((JSONObject) b).getDouble("distance");

                    if (distance1 < distance2) {
                        return 1;
                    } else {
                        if (distance1 > distance2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                } catch (JSONException e) {
                    return 0;
                }
            }
        }
    }


    /**
     * Compares "rating", reading 0 when it is missing, and the larger value is larger. On equal
     * ratings the nearer POI is larger, so after the reversal in sortWith ties list nearer POIs
     * first.
     */
    protected class PopularityComparator<T> implements Comparator<T> {

        public int compare(Object a, Object b) {

            double val1 = 0;
            try {
                val1 = ((JSONObject) a).getDouble("rating");
            } catch (Exception e) {
                // do nothing..
            }
            double val2 = 0;
            try {
                val2 = ((JSONObject) b).getDouble("rating");
            } catch (Exception e) {
                // do nothing..
            }

            if (val1 > val2) {
                return 1;
            } else
            if (val1 < val2) {
                return -1;
            } else {
                try {
                    double distance1 = ((JSONObject) a).getDouble("distance");
                    double distance2 = ((JSONObject) b).getDouble("distance");
                    // Example: equal ratings with distances 800 and 300. The 800 m POI gets -1,
                    // sorts first in ascending order and ends after the 300 m one once reversed.
                    if (distance1 > distance2) {
                        return -1;
                    } else {
                        if (distance1 < distance2) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        }
    }


    /**
     * Ascending "pricerange", so the lowest range comes first with no reversal. A missing value
     * counts as 1000 and sorts after any smaller range. Equal ranges put the nearer POI first.
     */
    protected class PriceComparator<T> implements Comparator<T> {

        public int compare(Object a, Object b) {

            int val1 = 1000;
            try {
                val1 = ((JSONObject) a).getInt("pricerange");
            } catch (Exception e) {
                // do nothing..
            }
            int val2 = 1000;
            try {
                val2 = ((JSONObject) b).getInt("pricerange");
            } catch (Exception e) {
                // do nothing..
            }

            // Example: ranges 2, missing and 1 sort as 1, 2, missing.
            if (val1 > val2) {
                return 1;
            } else
            if (val1 < val2) {
                return -1;
            } else {
                try {
                    double distance1 = ((JSONObject) a).getDouble("distance");
                    double distance2 = ((JSONObject) b).getDouble("distance");
                    if (distance1 > distance2) {
                        return 1;
                    } else {
                        if (distance1 < distance2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        }
    }

    /**
     * JSON object distance comparator.
     *
     * @param <T> the data type.
     */
    protected class DistanceComparator<T> implements Comparator<T> {
        /**
         * A missing or non-numeric "distance" on either side makes the pair compare equal.
         */
        public int compare(Object a, Object b) {

            int c = 0;
            try {
                c = ((JSONObject) a).getDouble("distance") > ((JSONObject) b).getDouble("distance") ? 1 :
                         (((JSONObject) a).getDouble("distance") < ((JSONObject) b).getDouble("distance") ? -1 : 0);
            } catch (JSONException e) {
                // do nothing...
            }
            return c;
        }
    }


    /**
     * Only "isFeatured" matters, and a missing flag counts as false. Featured sorts before
     * non-featured, and any other pair compares equal and keeps its input order.
     */
    protected class FeaturedComparator<T> implements Comparator<T> {

        public int compare(Object a, Object b) {

            int c = 0;
            boolean featuredA = false;
            try {
                featuredA = ((JSONObject) a).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            boolean featuredB = false;
            try {
                featuredB = ((JSONObject) b).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            if (featuredA) {
                if (!featuredB) {
                    return -1;
                }
            } else {
                if (featuredB) {
                    return 1;
                }
            }

            return c;

        }
    }

    /**
     * Newest "datePublished" first. A featured item comes before a non-featured one; two featured
     * items, or a pair with a missing or unparsable date, compare equal and keep their input order.
     */
    protected class DateComparator<T> implements Comparator<T> {

        /**
         * Each sortByDate call creates a new DateComparator and so a new formatter. parse(String)
         * reads from the start of the text, so anything after the yyyy-MM-dd part is ignored.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());



        public int compare(Object a, Object b) {

            Date date1;
            Date date2;

            int c = 0;
            boolean featuredA = false;
            try {
                featuredA = ((JSONObject) a).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            boolean featuredB = false;
            try {
                featuredB = ((JSONObject) b).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            if (featuredA|| featuredB) {
                // Boolean.compare(featuredB, featuredA) gives -1 when only A is featured, 1 when
                // only B is, and 0 when both are, so dates are read only for two non-featured
                // POIs.
                return Boolean.compare(featuredB, featuredA);
            }

            try {
                String aDate = ((JSONObject) a).getString("datePublished");
                date1 = dateFormat.parse(aDate);
            } catch (JSONException|ParseException e) {
                return c;
            }
            try {
                String aDate = ((JSONObject) b).getString("datePublished");
                date2 = dateFormat.parse(aDate);
            } catch (Exception e) {
                return c;
            }

            // A later date gives -1 and so sorts first, which is why sortWith does not reverse
            // DATE.
            if (date1.after(date2)) {
                return -1;
            }
            if (date1.before(date2)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Case-insensitive title order, A before Z. A featured item comes before a non-featured one, and
     * two featured items or a pair with a missing title compare equal.
     */
    protected class NameComparator<T> implements Comparator<T> {

        public int compare(Object a, Object b) {

            int c = 0;
            boolean featuredA = false;
            try {
                featuredA = ((JSONObject) a).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            boolean featuredB = false;
            try {
                featuredB = ((JSONObject) b).getBoolean("isFeatured");
            } catch (JSONException e) {
                // do nothing...
            }
            if (featuredA|| featuredB) {
                return Boolean.compare(featuredB, featuredA);
            }

            String valA;
            String valB;
            try {
                // Reads "title", not "name".
                valA = ((JSONObject) a).getString("title");
                valB = ((JSONObject) b).getString("title");
            } catch (JSONException e) {
                return c;
            }

            // compareToIgnoreCase compares character by character after folding case, not by
            // locale collation. "apple" sorts before "Banana".
            c = valA.compareToIgnoreCase(valB);
            return c;

        }
    }



    /**
     * Maps a list type number to its title string resource. Type 10 gives pattitle and 1 gives
     * pharmtitle, the same types PatWinePoiList and PharmacyPoiList set. An unlisted type returns
     * 0, which is not a valid resource id.
     */
    public static int getTitleResource(int type) {
        int title = 0;
        switch(type) {
            case 3:
                title = R.string.hosptitle;
                break;
            case 17:
                title = R.string.barstitle;
                break;
            case 4:
                title = R.string.atmtitle;
                break;
            case 1:
                title = R.string.pharmtitle;
                break;
            case 2:
                title = R.string.gastitle;
                break;
            case 14:
                title = R.string.resttitle;
                break;
            case 13:
                title = R.string.museumstitle;
                break;
            case 16:
                title = R.string.supermarketstitle;
                break;
            case 30:
                title = R.string.doctorstitle;
                break;
            case 10:
                title = R.string.pattitle;
                break;
            case 11:
                title = R.string.winecellarstitle;
                break;
            case 12:
                title = R.string.pubservtitle;
                break;
        }
        return title;

    }

}
