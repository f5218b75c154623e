/*
 * Shows a paged list of reviews and tips for one point of interest, with an optional ratings
 * header and per-item like toggles. onCreate reads the point's type, id, counts, ratings and
 * favourite tips from the launching intent and asks NetworkManager for the first page; results
 * arrive in onStartupEvent, which either builds the header and adapter or, when loadingMore is set
 * by the footer, appends the page to the adapter. ReviewsAdapter keeps the reviews as a JSONArray
 * and writes display state such as "showfull", "likestatus" and "likescount" back into those
 * objects so recycled rows redraw consistently. Changed favourites and ratings are returned to the
 * caller only on back navigation; subclasses supply the four rating keys, their labels and the
 * editor activity.
 */
package gr.quavevan.android.AthensBook.details;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;

import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;
import gr.quavevan.android.AthensBook.details.bar.BarReviewDetailedActivity;
import gr.quavevan.android.AthensBook.details.rest.RestReviewDetailedActivity;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.views.CustomLayoutedTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReviewsListActivity extends ListActivity implements StartupListener
{
	/**
	 * Point type and id from the intent, -1 when the extra is missing; both are sent with every
	 * page request and like action.
	 */
	int poiType;
	int poiId;
	ReviewsAdapter reviewsAdapter;
	/**
	 * Sum of the review and tip counts passed in the intent, compared with loadedCount to decide
	 * whether a load-more footer is needed.
	 */
	int totalCount;
	/**
	 * Main flipper: child 0 is shown while loading, 1 once the list is ready, and 2 on failure,
	 * where the retry button lives.
	 */
	ViewFlipper flipper;
	Boolean pendingReload = false;
	/**
	 * Number of items received so far; it is also the offset sent when the footer asks for the
	 * next page.
	 */
	int loadedCount = 0;
	/**
	 * Set by the footer click and cleared in onStartupEvent's finally block, so the next response
	 * is treated as an appended page rather than the first one.
	 */
	boolean loadingMore = false;
	protected String ratingsJson;
	HashMap<String, Double> ratingsMap;
	boolean ratingDetailsExpanded = false;
	boolean favouritesChanged = false;
	boolean ratingsChanged = false;
	/**
	 * Ids of the tips the user has liked; rows consult it to mark hearts, and it is sent back as
	 * "newFavouritesList" when favouritesChanged is set.
	 */
	ArrayList<Integer> tipFavourites;
	View headerView = null;
	/**
	 * Footer flipper: child 0 offers more items, 1 shows loading, 2 shows an error; it is null
	 * until a first page leaves items unloaded.
	 */
	ViewFlipper footerFlipper = null;
	TextView retryButton;
	AnimationSet showHideAnimation;
	/**
	 * Zero until the first pause, which keeps onResume from re-registering on the initial start.
	 */
	long lastPauseTime; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView, otherwise the framework
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.details_reviewslist);
		int color = getResources().getColor(R.color.detailsReviewsListTopBar);
		findViewById(R.id.detailsReviewsListTopBar).setBackgroundColor(color);
		UiUtils.setStatusBarColor(getWindow(), color, true);
		
		retryButton = (TextView) findViewById(R.id.connectionFailedRetryButton);
		flipper = (ViewFlipper) findViewById(R.id.detailsReviewsListFlipper);
		// Start on the loading child until the first response arrives.
		flipper.setDisplayedChild(0);
		
		Intent intent = getIntent();
		poiType = intent.getIntExtra("poiType", -1);
		poiId = intent.getIntExtra("poiId", -1);
		ratingsJson = intent.getStringExtra("ratingsJString");
		// The extra is optional; ratingsMap stays null without it, and addRatingsHeader then skips
		// the header.
		@SuppressWarnings("unchecked")
		HashMap<String, Double> map = (HashMap<String, Double>) intent.getSerializableExtra("ratingsMap");
		if (map != null)
			ratingsMap = map;
		
		AnalyticsManager.getInstance().recordEvent(21, null, poiType, poiId);
		
		int revCount = intent.getIntExtra("reviewCount", 0);
		int tipCount = intent.getIntExtra("tipCount", 0);
		totalCount = revCount+tipCount;
		
		tipFavourites = intent.getIntegerArrayListExtra("tipFavs");
		if (tipFavourites == null)
			tipFavourites = new ArrayList<Integer>();
		
		// Retry goes back to the loading child and repeats the same first-page request as
		// onCreate, so its response follows the not-loadingMore path.
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				flipper.setDisplayedChild(0);
				NetworkManager.getInstance(ReviewsListActivity.this).loadPoiData(ReviewsListActivity.this, 1, new Integer[]{poiType, poiId});
			}
		});
		
		// request the first page of reviews and tips for this POI
		NetworkManager.getInstance(ReviewsListActivity.this).loadPoiData(ReviewsListActivity.this, 1, new Integer[]{poiType, poiId});
		lastPauseTime = 0;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (pendingReload)
		{
			pendingReload = false;
		}
		
		// After more than ten minutes in the background, for example 600001 ms, the activity
		// registers with NetworkManager again so that pending results are delivered to it.
		if (lastPauseTime>0 && System.currentTimeMillis()-lastPauseTime > 10*60*1000) //10 minutes
			NetworkManager.getInstance(ReviewsListActivity.this).registerCallback(ReviewsListActivity.this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		lastPauseTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onDestroy()
	{
		AnalyticsManager.getInstance().recordEvent(26, null, poiType, poiId);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the editor started from the floating button; its new ratings JSON
		// replaces the current one and is handed back on back navigation.
		switch (requestCode)
		{
			case 1:
				if (resultCode == RESULT_OK && data != null && data.getStringExtra("newRatingsJson") != null)
				{
					ratingsJson = data.getStringExtra("newRatingsJson");
					ratingsChanged = true;
				}
				break;
		}
	}
	
	@Override
	public void onStartupEvent(String event, Object data)
	{
		String input = (String) data;
		
		// Responses for other events are ignored; only "jsonpoidata" carries review pages.
		if (event == null || !event.equals("jsonpoidata"))
			return;
		
		// A missing, "null" or "error" response re-registers the callback and shows the error
		// child, in the footer when a further page failed and in the main flipper when the first
		// page failed.
		if (data == null || data.equals("null") || data.equals("error"))
		{
			NetworkManager.getInstance(ReviewsListActivity.this).registerCallback(ReviewsListActivity.this);
			if (loadingMore)
				footerFlipper.setDisplayedChild(2);
			else
				flipper.setDisplayedChild(2);
			return;
		}
		
		JSONArray array = null;
		try
		{
			array = new JSONArray(input);
			// For a first page the sum equals the page size; for a further page appendReviews
			// later sets the same count from the merged array's length.
			loadedCount += array.length();
			if (totalCount > loadedCount)
			{
				String text;
				// The footer announces at most 20 further items: with totalCount 45, after 20 it
				// shows 20, after 40 it shows 5, and after 44 it uses the singular text.
				int remaining = totalCount - loadedCount < 20 ? totalCount - loadedCount : 20;
				if (remaining != 1)
					text = String.format(Locale.US, getString(R.string.detailsReviewsListCellLoadMoreDetailsText1), remaining);
				else
					text = getString(R.string.detailsReviewsListCellLoadMoreDetailsText2);
				// The footer is created once, on the first page, and only has its text updated on
				// later pages; once everything is loaded during a further load it is removed.
				if (!loadingMore)
					addLoadMoreFooter(text);
				else
					((TextView)footerFlipper.findViewById(R.id.detailsReviewsLoadMoreDetailsTxt)).setText(text);
			}
			else if (loadingMore)
				getListView().removeFooterView(footerFlipper);
			
			if (loadingMore)
			{
				reviewsAdapter.appendReviews(array);
				reviewsAdapter.notifyDataSetChanged();
				footerFlipper.setDisplayedChild(0);
			}
			else
			{
				// The header must be added before setListAdapter, since the list cannot take
				// header views after an adapter is set on platforms older than KitKat.
				addRatingsHeader();
				reviewsAdapter = new ReviewsAdapter(array);
				setListAdapter(reviewsAdapter);
				flipper.setDisplayedChild(1);
				
				// The floating button is only wired up on API 14 and above; on older platforms it
				// keeps the visibility the layout gives it.
				if (Build.VERSION.SDK_INT >= 14)
				{
					FloatingActionButton fabButton = (FloatingActionButton)findViewById(R.id.fabbutton);
					fabButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The editor gets the current ratings so it can be prefilled, and its
							// result comes back through onActivityResult with request code 1.
							Intent intent = new Intent(ReviewsListActivity.this, getReviewEditorClass());
							intent.putExtra("poiType", poiType);
							intent.putExtra("poiId", poiId);
							intent.putExtra("isFromReviewsList", true);
							intent.putExtra("ratingsJString", ratingsJson);
							intent.putExtra("ratingsMap", ratingsMap);
							startActivityForResult(intent, 1);
						}
					});
					fabButton.setVisibility(View.VISIBLE);
				}
				
			}
		}
		catch (JSONException jse)
		{
			jse.printStackTrace();
			// Malformed JSON is handled like a failed response, switching to the matching error
			// child.
			if (!loadingMore)
				flipper.setDisplayedChild(2);
			else if (footerFlipper != null)
				footerFlipper.setDisplayedChild(2);
		}
		finally
		{
			if (loadingMore)
				loadingMore = false;
		}
	}
	
	/**
	 * Switches the footer to its loading child and requests the next page starting at loadedCount;
	 * the response lands in onStartupEvent with loadingMore set.
	 */
	private OnClickListener footerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			footerFlipper.setDisplayedChild(1);
			loadingMore = true;
			NetworkManager.getInstance(ReviewsListActivity.this).loadPoiData(ReviewsListActivity.this, 1, new Integer[]{poiType, poiId, loadedCount});			
		}
	};
	
	/**
	 * Inflated without a parent so the list can own the view; clicks on the whole footer trigger
	 * the next-page request.
	 */
	private void addLoadMoreFooter(String text)
	{
		footerFlipper = (ViewFlipper) ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.details_reviewslistfooter, null, false);
		footerFlipper.setDisplayedChild(0);
		((TextView) footerFlipper.findViewById(R.id.detailsReviewsLoadMoreDetailsTxt)).setText(text);
		footerFlipper.setOnClickListener(footerClickListener);
		getListView().addFooterView(footerFlipper);
	}
	
	/**
	 * Builds the header only when the subclass gives exactly four keys and four labels and the map
	 * holds the overall rating plus all four keyed ratings; in any other case the list simply has
	 * no header.
	 */
	private void addRatingsHeader() {
		String[] ratingKeys = getRatingKeys();
		int[] ratingLabelIds = getRatingLabelIds();
		if (ratingKeys.length != 4 || ratingLabelIds.length != 4 || ratingsMap == null)
			return;
		if (ratingsMap.get("overallRating") == null ||
				ratingsMap.get(ratingKeys[0]) == null || 
				ratingsMap.get(ratingKeys[1]) == null || 
				ratingsMap.get(ratingKeys[2]) == null || 
				ratingsMap.get(ratingKeys[3]) == null)
			return;
		
		headerView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.details_reviewslistheader, null, false);
		((TextView)headerView.findViewById(R.id.detailsReviewsRating1Txt)).setText(ratingLabelIds[0]);
		((TextView)headerView.findViewById(R.id.detailsReviewsRating2Txt)).setText(ratingLabelIds[1]);
		((TextView)headerView.findViewById(R.id.detailsReviewsRating3Txt)).setText(ratingLabelIds[2]);
		((TextView)headerView.findViewById(R.id.detailsReviewsRating4Txt)).setText(ratingLabelIds[3]);
		((RatingBar)headerView.findViewById(R.id.detailsReviewsOverallRating)).setRating(ratingsMap.get("overallRating").floatValue());
		((RatingBar)headerView.findViewById(R.id.detailsReviewsRating1)).setRating(ratingsMap.get(ratingKeys[0]).floatValue());
		((RatingBar)headerView.findViewById(R.id.detailsReviewsRating2)).setRating(ratingsMap.get(ratingKeys[1]).floatValue());
		((RatingBar)headerView.findViewById(R.id.detailsReviewsRating3)).setRating(ratingsMap.get(ratingKeys[2]).floatValue());
		((RatingBar)headerView.findViewById(R.id.detailsReviewsRating4)).setRating(ratingsMap.get(ratingKeys[3]).floatValue());
		
		
		// Fade out over 150 ms, then fade in for 150 ms starting at 150 ms, so one tap runs about
		// 300 ms; the details are toggled when the set ends.
		showHideAnimation = new AnimationSet(false);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(150);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(150);
		fadeIn.setStartOffset(150);
		showHideAnimation.addAnimation(fadeOut);
		showHideAnimation.addAnimation(fadeIn);
		showHideAnimation.setAnimationListener(animationListener);
		
		headerView.setOnClickListener(headerClickListener);
		
		getListView().addHeaderView(headerView);
	}
	
	/**
	 * A tap anywhere on the header runs the fade, whose listener performs the actual show or hide.
	 */
	private OnClickListener headerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			headerView.startAnimation(showHideAnimation);
		}
	};
	
	final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Flips the details block and its label between shown and hidden, then inverts
			// ratingDetailsExpanded so the next tap does the opposite.
			if (ratingDetailsExpanded)
			{
				headerView.findViewById(R.id.detailsReviewsRatingDetailsLL).setVisibility(View.GONE);
				((TextView)headerView.findViewById(R.id.detailsReviewsShowHideRatingDetails)).setText(R.string.detailsReviewsListCellShowRatingDetails);
			}
			else
			{
				headerView.findViewById(R.id.detailsReviewsRatingDetailsLL).setVisibility(View.VISIBLE);
				((TextView)headerView.findViewById(R.id.detailsReviewsShowHideRatingDetails)).setText(R.string.detailsReviewsListCellHideRatingDetails);
			}
			ratingDetailsExpanded = !ratingDetailsExpanded;
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// A result is set only when something changed, so the caller can tell an unchanged visit
		// from one with new favourites or ratings.
		if (favouritesChanged || ratingsChanged)
		{
			Intent intent = new Intent();
			if (favouritesChanged)
				intent.putExtra("newFavouritesList", tipFavourites);
			if (ratingsChanged)
				intent.putExtra("newRatingsJson", ratingsJson);
			setResult(RESULT_OK, intent);
		}
		
		super.onBackPressed();
		// Must follow super.onBackPressed, which starts the finish, so that this slide replaces
		// the default exit animation.
		overridePendingTransition(R.anim.slide_in_left_quick, R.anim.slide_out_right_quick);
	}
	
	/**
	 * Serves rows straight from the JSONArray; each element is a review (type 0) or a tip (any
	 * other type or no type).
	 */
	private class ReviewsAdapter extends BaseAdapter implements ListAdapter
	{
		JSONArray reviews;
		
		public ReviewsAdapter(JSONArray reviews)
		{
			super();
			this.reviews = reviews;
		}
		
		/**
		 * After merging, loadedCount is reset to the merged length, e.g. 20 existing plus 20 new
		 * gives 40.
		 */
		public void appendReviews(JSONArray newReviews)
		{
			try
			{
				reviews = mergeReviewArrays(reviews, newReviews);
				loadedCount = reviews != null ? reviews.length() : 0;
			}
			catch (JSONException jse)
			{
				footerFlipper.setDisplayedChild(2);
			}
		}
		
		@Override
		public int getCount()
		{
			return reviews != null ? reviews.length() : 0;
		}
		
		@Override
		public Object getItem(int position)
		{
			Object obj = null;
			try
			{
				obj = reviews.get(position);
			}
			catch (JSONException jse)
			{}
			return obj;
		}
		
		/**
		 * Uses the item's "id" field, or 0 when the element or field is missing.
		 */
		@Override
		public long getItemId(int position)
		{
			long id = 0;
			try
			{
				JSONObject obj = reviews.getJSONObject(position);
				id = obj != null ? obj.getInt("id") : 0;
			}
			catch (JSONException jse)
			{}
			return id;
		}
		
		/**
		 * Reuses convertView through the tag holder, and rebinds all content and click listeners
		 * on every call because recycled rows carry the previous item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View newView = convertView;
			ReviewHolder holder;
			if (newView == null)
			{
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = li.inflate(R.layout.details_reviewslistcell, null);
				holder = new ReviewHolder();
				holder.typeSwitcher = (ViewSwitcher)newView.findViewById(R.id.detailsReviewsListCellTypeSwitcher);
				holder.likeLayout = (LinearLayout)newView.findViewById(R.id.detailsReviewsListCellLikeLL);
				holder.likeImage = (ImageView)newView.findViewById(R.id.detailsReviewsListCellLikeImg);
				holder.likeText = (TextView)newView.findViewById(R.id.detailsReviewsListCellLikeTxt);
				holder.summaryText = (CustomLayoutedTextView)newView.findViewById(R.id.detailsReviewsListCellSummary);
				holder.readMoreText = (TextView)newView.findViewById(R.id.detailsReviewsListCellReadMore);
				holder.nameAndDateText = (TextView)newView.findViewById(R.id.detailsReviewsListCellNameAndDate);
				newView.setTag(holder);
			}
			else
				holder = (ReviewHolder)newView.getTag();
			
			if (position%2 == 0)
				newView.setBackgroundColor(Color.parseColor("#33778899")); //grey with 20% opacity -> LightSlateGray
			else
				newView.setBackgroundColor(Color.parseColor("#33f1f1f1")); //grey with 20% opacity -> very light gray
			
			int id = -1;
			final JSONObject review;
			boolean expandText;
			try
			{
				review = reviews.getJSONObject(position);
				final ReviewHolder holderRef = holder;
				if (review != null)
				{
					
					id = review.has("id") ? review.getInt("id") : -1;
					
					// Rows marked "showfull" show every line with the hide label; others are cut
					// to four lines.
					expandText = review.has("showfull") && review.getBoolean("showfull");
					if (expandText)
					{
						holder.summaryText.setMaxLines(Integer.MAX_VALUE);
						holder.readMoreText.setText(R.string.detailsReviewsListCellHideText);
						holder.readMoreText.setVisibility(View.VISIBLE);
					}
					else
						holder.summaryText.setMaxLines(4);
					
					if (review.has("text") && !review.isNull("text"))
						holder.summaryText.setText(review.getString("text").replaceAll("[\\n\\t]", ""));
					// Line counts are only valid once the text is laid out; if it is not yet, a
					// one-time layout listener makes the same more-than-four-lines check and then
					// removes itself.
					if (holder.summaryText.getLayout() != null)
					{
						if (!expandText)
							if (holder.summaryText.getLineCount() > 4)
							{
								holder.readMoreText.setText(R.string.detailsReviewsListCellShowText);
								holder.readMoreText.setVisibility(View.VISIBLE);
							}
							else
								holder.readMoreText.setVisibility(View.INVISIBLE);
					}
					else
					{
						holder.summaryText.setOnLayoutListener(new CustomLayoutedTextView.OnLayoutListener() {
							
							@Override
							public void onLaidOut(TextView v)
							{
								try
								{
									boolean exp = review.has("showfull") && review.getBoolean("showfull"); 
									if (!exp)
										if (holderRef.summaryText.getLineCount() > 4)
										{
											holderRef.readMoreText.setText(R.string.detailsReviewsListCellShowText);
											holderRef.readMoreText.setVisibility(View.VISIBLE);
										}
										else
											holderRef.readMoreText.setVisibility(View.INVISIBLE);
								}
								catch (Exception e)
								{}
								holderRef.summaryText.setOnLayoutListener(null);
							}
						});
					}
					newView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try
							{
								// A review opens in full with its four ratings; a tip expands or collapses.
								if (review.optInt("type", 1) == 0)
									startActivity(new Intent(ReviewsListActivity.this, poiType == 17 ? BarReviewDetailedActivity.class : RestReviewDetailedActivity.class)
											.putExtra("reviewId", review.getInt("id")).putExtra("username", review.optString("username"))
											.putExtra("timestamp", formatTimestamp(review.optString("timestamp"))).putExtra("poiType", poiType).putExtra("poiId", poiId));
								else if (review.has("showfull") && review.getBoolean("showfull"))
								{
									review.put("showfull", false);
									notifyDataSetChanged();
								}
								else
									if (holderRef.summaryText.getLineCount() > 4)
									{
										review.put("showfull", true);
										notifyDataSetChanged();
									}
							}
							catch (Exception e) {}
						}
					});

					if (review.has("rating"))
					{
						float rating = (float)review.getDouble("rating");
						((RatingBar)newView.findViewById(R.id.detailsReviewsListCellRatingBar)).setRating(rating);
					}
					// Name and relative time are joined as "name, time" when both exist; either
					// one alone is shown by itself, and an empty string otherwise.
					String name = review.has("username") && !review.isNull("username") ? review.getString("username") : null;
					String date = review.has("timestamp") && !review.isNull("timestamp") ? formatTimestamp(review.getString("timestamp")) : null;
					if (name != null && !name.equals("") && date != null)
						holder.nameAndDateText.setText(name+", "+date);
					else if (name != null && !name.equals(""))
						holder.nameAndDateText.setText(name);
					else if (date != null)
						holder.nameAndDateText.setText(date);
					else
						holder.nameAndDateText.setText("");
					int type;
					if (review.has("type") && review.getInt("type") == 0)
					{
						type = 0;
						holder.typeSwitcher.setDisplayedChild(0);
					}
					else
					{
						type = 1;
						holder.typeSwitcher.setDisplayedChild(1);
					}
					if (review.has("likescount") && review.getInt("likescount") > 0)
						((TextView)newView.findViewById(R.id.detailsReviewsListCellLikeTxt)).setText(String.valueOf(review.getInt("likescount")));
					else
						((TextView)newView.findViewById(R.id.detailsReviewsListCellLikeTxt)).setText(R.string.detailsReviewsListCellLikeText);
					
					// A tip the user liked earlier but whose element has no "likestatus" gets
					// status 1 written into the JSON, so later binds read the stored status.
					if (!review.has("likestatus") && tipFavourites.contains(id))
					{
						synchronized (review)
						{
							review.put("likestatus", 1);
							reviews.put(position, review);
						}
					}
					if (review.has("likestatus") && review.getInt("likestatus") == 1)
					{
						holder.likeImage.setImageResource(R.drawable.hearton);
					}
					else
					{
						holder.likeImage.setImageResource(R.drawable.heartoff);
					}
					
					// The user's own items show a dimmed heart, hide the count when it is zero,
					// and get no like click listener.
					if (review.has("own") && review.getInt("own") != 0)
					{
						UiUtils.setImageAlpha(holder.likeImage, 60);
						
						if (review.has("likescount") && review.getInt("likescount") != 0)
							holder.likeText.setVisibility(View.VISIBLE);
						else
							holder.likeText.setVisibility(View.INVISIBLE);
							
						holder.likeLayout.setOnClickListener(null);
					}
					else
					{
						UiUtils.setImageAlpha(holder.likeImage, 255);
						holder.likeText.setVisibility(View.VISIBLE);
						// Final copies of id and type are needed by the click listener below.
						final int fid = id, ftype = type;
						holder.likeLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int status;
								try
								{
									// The current status and count are read from the JSON at click
									// time, since earlier clicks on this row may have changed
									// them.
									status = (review.has("likestatus") && review.getInt("likestatus") == 1) ? 1 : 0;
								}
								catch (JSONException jse)
								{
									status = 0;
								}
								int count;
								try
								{
									count = review.has("likescount") ? review.getInt("likescount") : 0;
								}
								catch (JSONException jse)
								{
									count = 0;
								}
								// Toggling off lowers the count without going below zero and drops
								// the id from the favourites; toggling on raises it and adds the
								// id, marking favouritesChanged only when the list really changes.
								if (status == 1)
								{
									status = 0;
									holderRef.likeImage.setImageResource(R.drawable.heartoff);
									count = count > 0 ? count-1 : 0;
									if (tipFavourites.contains(fid))
									{
										tipFavourites.remove(Integer.valueOf(fid));
										favouritesChanged = true;
									}
								}
								else
								{
									status = 1;
									holderRef.likeImage.setImageResource(R.drawable.hearton);
									count++;
									if (!tipFavourites.contains(fid))
									{
										tipFavourites.add(fid);
										favouritesChanged = true;
									}
								}
								
								if (count > 0)
									holderRef.likeText.setText(String.valueOf(count));
								else
									holderRef.likeText.setText(R.string.detailsReviewsListCellLikeText);
								
								// The new status goes to the server with the item type, then is
								// written back into the JSON so the row redraws the same after
								// scrolling.
								NetworkManager.getInstance(ReviewsListActivity.this).sendLikeStatus(ftype, new Integer[]{fid, status});
								try
								{
									synchronized (review)
									{
										review.put("likestatus", status);
										review.put("likescount", count);
										reviews.put(position, review);
									}
								}
								catch (JSONException jse)
								{}
							}
						});
					}
					
				}
			}
			catch (JSONException jse)
			{}
			return newView;
		}
		
		/**
		 * Turns "yyyy-MM-dd HH:mm:ss" into a relative phrase using the largest fitting unit, with
		 * months as 30 days and years as 360 days; empty input gives null and a parse failure
		 * gives "".
		 */
		private String formatTimestamp(String timeStamp)
		{
			String result = "";
			if (timeStamp == null || timeStamp.equals(""))
				return null;
			
			try
			{
				final long msSecond = 1000;
				long msMinute = msSecond*60;
				long msHour = msMinute*60;
				long msDay = msHour*24;
				long msWeek = msDay*7;
				long msMonth = msDay*30;
				long msYear = msDay*360;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = format.parse(timeStamp);
				Date now = new Date();
				long elapsed = now.getTime() - date.getTime();
				long period = 0;
				
				// Under one minute a fixed "now" string is returned without a count.
				if (elapsed < msMinute)
					 return getString(R.string.detailsReviewsTimeNow);
				if (elapsed < msHour)
					period = msMinute;
				else if (elapsed < msDay)
					period = msHour;
				else if (elapsed < msWeek)
					period = msDay;
				else if (elapsed < msMonth)
					period = msWeek;
				else if (elapsed < msYear)
					period = msMonth;
				else if (elapsed < msYear)
					return "";
				else
					period = msYear;
				
				// The long division truncates before rounding, so 90 minutes becomes 1 hour and 13
				// days becomes 1 week.
				int count = (int)Math.round((double)(elapsed/period));
				// A count of 1 selects the singular unit string, any other count the plural one,
				// and both are then placed into the "ago" pattern with the count.
				if (count == 1)
				{
					if (period == msMinute)
						result = getString(R.string.detailsReviewsTimeMin);
					else if (period == msHour)
						result = getString(R.string.detailsReviewsTimeHour);
					else if (period == msDay)
						result = getString(R.string.detailsReviewsTimeDay);
					else if (period == msWeek)
						result = getString(R.string.detailsReviewsTimeWeek);
					else if (period == msMonth)
						result = getString(R.string.detailsReviewsTimeMonth);
					else if (period == msYear)
						result = getString(R.string.detailsReviewsTimeYear);
				}
				else
				{
					if (period == msMinute)
						result = getString(R.string.detailsReviewsTimeMins);
					else if (period == msHour)
						result = getString(R.string.detailsReviewsTimeHours);
					else if (period == msDay)
						result = getString(R.string.detailsReviewsTimeDays);
					else if (period == msWeek)
						result = getString(R.string.detailsReviewsTimeWeeks);
					else if (period == msMonth)
						result = getString(R.string.detailsReviewsTimeMonths);
					else if (period == msYear)
						result = getString(R.string.detailsReviewsTimeYears);
				}
				if (!result.equals(""))
					result = String.format(Locale.US, getString(R.string.detailsReviewsTimeAgo), count, result);
			}
			catch (Exception e)
			{
				result = "";
			}
			return result;
		}
		
		/**
		 * When both inputs exist their elements are copied in order into a new array; when one is
		 * null the other is returned as is, and two nulls give null.
		 */
		private JSONArray mergeReviewArrays(JSONArray... arrays) throws JSONException
		{
			JSONArray merged = null;
			if (arrays[0] == null && arrays[1] == null)
				merged = null;
			else if (arrays[0] == null)
				merged = arrays[1];
			else if (arrays[1] == null)
				merged = arrays[0];
			else
			{
				merged = new JSONArray();
				for (JSONArray array : arrays)
					for (int index = 0; index < array.length(); index++)
						merged.put(array.get(index));
			}
			return merged;
		}
		
		/**
		 * Caches the row's child views so recycled rows skip the findViewById lookups.
		 */
		private class ReviewHolder
		{
			ViewSwitcher typeSwitcher;
			LinearLayout likeLayout;
			ImageView likeImage;
			TextView likeText;
			CustomLayoutedTextView summaryText;
			TextView readMoreText;
			TextView nameAndDateText;
		}
	}
	
	/**
	 * Must return exactly four keys of ratingsMap, in the order of the four header rating bars, or
	 * the header is not shown.
	 */
	protected abstract String[] getRatingKeys();
	/**
	 * String resource ids for the four header labels, in the same order as getRatingKeys.
	 */
	protected abstract int[] getRatingLabelIds();
	/**
	 * Activity opened by the floating button; it is started with request code 1 and may return
	 * "newRatingsJson".
	 */
	protected abstract Class<?> getReviewEditorClass();
}
