/*
 * Keeps the local lists-and-bookmarks database in step with the server by queuing API requests on
 * appService, each with the value 3. syncBookmarks pulls changes since a stored date and reloads
 * the database. On success it calls pushBookmarkChanges, and that push may call
 * syncBookmarkUpdates once that method's own date is over a week old. makeListPrivate and
 * makeListPublic change one list's privacy; publishing also carries that list's pending changes
 * and ends in finishPublish. The two date keys live in the "gr.quavevan.android.AthensBook"
 * preferences in seconds, and handleErrorPayload reassigns list ids the server rejected so that a
 * push or publish can be rebuilt and sent again.
 */
package gr.quavevan.android.AthensBook.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import gr.quavevan.android.AthensBook.AthensBookDialogs;
import gr.quavevan.android.AthensBook.R;
import gr.quavevan.android.AthensBook.SBPrefs;
import gr.quavevan.android.AthensBook.network.ApiRequest;
import gr.quavevan.android.AthensBook.network.AppService;
import gr.quavevan.android.AthensBook.network.HttpMethod;
import gr.quavevan.android.AthensBook.network.RequestCallback;
import gr.quavevan.android.AthensBook.network.ResponseType;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSync {
	
	/**
	 * Broadcasts status 1 on "list-sync-status" and marks the service not idle before queuing the
	 * request. The callback sends status 2 and sets idle back to true whether or not the pull
	 * succeeded, so listeners get a start/end pair for each completed pull.
	 */
	public static void syncBookmarks(Context context, AppService appService) {
		Intent broadcast = new Intent("list-sync-status");
        broadcast.putExtra("listSyncStatus", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
		
		appService.setListSyncIdle(false);
		
		final SharedPreferences prefs = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		// Defaults to 0 when the key was never written. Otherwise it holds seconds, as written by
		// the callbacks below.
		final long lastSynced = prefs.getLong("listsAndBookmarksLastSyncedDate", 0);
		
		// Path segments are session id, last-sync seconds and selected POI language. For example,
		// session "abc", lastSynced 1000 and language 2 give "/social/getBookmarks/abc/1000/2".
		// Locale.US keeps the numbers in ASCII digits.
		String url = String.format(Locale.US, "/social/getBookmarks/%s/%d/%d", appService.getSessionId(), lastSynced, SBPrefs.getSelectedPoiLang(context));
		
		RequestCallback callback = new RequestCallback() {
			
			@Override
			public void run() {
				boolean refreshSucceeded = false;
				String responseBody = (String) getValue("responseBody");
				
				// A null body or the literal text "false" counts as failure, which keeps the
				// stored date and skips the push.
				if (responseBody == null || responseBody.equals("false")) {
					refreshSucceeded = false;
					
				} else {
					try {
						JSONObject contents = new JSONObject(responseBody);
						ListsDatabase database = ListsDatabase.getInstance(context);
						// reload runs only when "lists" or "bookmarks" is present and non-null. A
						// reply with neither still counts as success and moves the date forward.
						if ((contents.has("lists") && !contents.isNull("lists")) || 
								(contents.has("bookmarks") && !contents.isNull("bookmarks"))) {
							
							database.reload(contents);
						}
						
						refreshSucceeded = true;
						
					} catch (Exception e) {
						// Any parse or reload exception ends here and counts as failure.
						refreshSucceeded = false;
					}
				}
				
				if (refreshSucceeded) {
					long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
					prefs.edit().putLong("listsAndBookmarksLastSyncedDate", currentTimeSeconds).commit();
					// Local changes are pushed only after a successful pull. After a failed pull
					// they stay in the database for a later call.
					ListSync.pushBookmarkChanges(context, appService);
				}
				
				Intent broadcast = new Intent("list-sync-status");
		        broadcast.putExtra("listSyncStatus", 2);
		        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
				
				appService.setListSyncIdle(true);
			}
		};
			
		// When onRefresh is called, it rebuilds the URL with the service's current session id.
		// lastSynced stays the value captured at the start of this call.
		ApiRequest apiRequest = new ApiRequest(null, url, false, true, HttpMethod.GET, ResponseType.STRING, null, null, callback, null) {
			@Override
			public void onRefresh() {
				setUrl(String.format(Locale.US, "/social/getBookmarks/%s/%d/%d", appService.getSessionId(), lastSynced, SBPrefs.getSelectedPoiLang(context)));
			}
		};
		
		appService.enqueueRequest(3, apiRequest);
	}
	
	/**
	 * Pulls data updates for bookmarks that already exist, starting from
	 * "updateExistingBookmarksDate". Unlike syncBookmarks, it sends no broadcast and does not
	 * change the idle flag.
	 */
	public static void syncBookmarkUpdates(Context context, AppService appService) {
		final SharedPreferences prefs = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
		final long fromDate = prefs.getLong("updateExistingBookmarksDate", 0);
	
		String url = String.format(Locale.US, "/social/getBookmarkDataUpdates/%s/%d/%d", appService.getSessionId(), fromDate, SBPrefs.getSelectedPoiLang(context));
		
		RequestCallback callback = new RequestCallback() {
			
			@Override
			public void run() {
				String responseBody = (String) getValue("responseBody");
				boolean syncSucceeded = false;
				
				// A failed reply leaves the date unchanged, so the next call asks again from the
				// same point.
				if (responseBody == null || responseBody.equals("false")) {
					syncSucceeded = false;
					
				} else {
					ListsDatabase database = ListsDatabase.getInstance(context);
					try {
						JSONObject contents = new JSONObject(responseBody);
						if (contents.has("data") && !contents.isNull("data")) {
							// Success here depends on applyBookmarkUpdates. A response without "data" counts as
							// success and advances the date.
							syncSucceeded = database.applyBookmarkUpdates(contents);
							
						} else {
							syncSucceeded = true;
						}
						
					} catch (Exception e) {syncSucceeded = false;}
					
				}
				
				if (syncSucceeded) {
					long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
					// Written in seconds. pushBookmarkChanges compares this value with the current
					// time to decide whether to call this method again.
					prefs.edit().putLong("updateExistingBookmarksDate", currentTimeSeconds).commit();
				}
			}
		};
			
		ApiRequest apiRequest = new ApiRequest(null, url, false, true, HttpMethod.GET, ResponseType.STRING, null, null, callback, null) {
			@Override
			public void onRefresh() {
				// Only the session id can change here; fromDate is the value read when the call
				// started.
				setUrl(String.format(Locale.US, "/social/getBookmarkDataUpdates/%s/%d/%d", appService.getSessionId(), fromDate, SBPrefs.getSelectedPoiLang(context)));
			}
		};
			
		appService.enqueueRequest(3, apiRequest);
	}
	
	public static void pushBookmarkChanges(Context context, AppService appService) {
		// Runs addChanges, which opens the database and works in a transaction, inside an
		// AsyncTask instead of on the calling thread.
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				ListsDatabase database = ListsDatabase.getInstance(context);
				JSONObject content = new JSONObject();
				
				// addChanges returns how many entries it wrote into content. It also returns 0
				// when resolving fails, so in both cases nothing is sent.
				if (SyncPayloadBuilder.addChanges(database, null, content) != 0) {
					try {
						content.put("sessionId", appService.getSessionId());
						// currentTime is sent in seconds, the same unit as the stored sync dates.
						content.put("currentTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
						
					} catch (Exception e) {e.printStackTrace(); return null;}
					
					String requestBody = content.toString();
					
					RequestCallback callback = new RequestCallback() {
						
						@Override
						public void run() {
							String contents = (String) getValue("responseBody");
							// Ends as "true" when the server completed, "handled" when list ids
							// were reassigned, or null for any other status, error or malformed
							// reply. A null result leaves the pending changes for the next push.
							String processedState = null;
							try {
								JSONObject response = new JSONObject(contents);
								if (!response.has("status") || response.isNull("status")) {
									// A missing status is thrown into the empty catch below,
									// leaving processedState null.
									throw new JSONException((String) null);
								}
								
								String status = response.getString("status");
								if (status.equals("completed")) {
									// Removes every change row whose processedState is at least 1.
									// Rows below 1 remain for a later push.
									database.deleteChanges("processedState>=?", new String[] {String.valueOf(1)});
									processedState = "true";
									
								} else if (status.equals("failed")) {
									if (!response.has("error") || response.isNull("error"))
										throw new JSONException((String) null);
									
									String error = response.getString("error");
									if (error.equals("failedBookmarkUpdates")) {
										if (!response.has("errorPayloadResponse") || response.isNull("errorPayloadResponse"))
											throw new JSONException((String) null);
										
										if (handleErrorPayload(database, response.getJSONObject("errorPayloadResponse")) != null) {
											processedState = "handled";
										}
									}
								}
								
							} catch (Exception e) {}
							
							if (processedState != null && processedState.equals("true")) {
								long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
								// Adds 5000 ms before converting, so the stored last-sync date is
								// 5 seconds ahead of now. For example, 1000000 ms gives 1000 s for
								// now and 1005 s for the stored value.
								long currentTimeSecondsPlus = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()+5000);
								SharedPreferences prefs = context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
								prefs.edit().putLong("listsAndBookmarksLastSyncedDate", currentTimeSecondsPlus).commit();
								
								long updateBookmarkTime = prefs.getLong("updateExistingBookmarksDate", 0);
								
								// 604800 seconds is seven days, and the update pull runs only when
								// its date is older than that. A date still at 0 always passes
								// this check.
								if (currentTimeSeconds-updateBookmarkTime > 604800)
									ListSync.syncBookmarkUpdates(context, appService);
								
							} else if (processedState != null && processedState.equals("handled")) {
								// After list ids were reassigned, the payload is rebuilt and sent
								// again. This repeats for as long as handleErrorPayload returns
								// a new id.
								ListSync.pushBookmarkChanges(context, appService);
							}
						}
					};
					
					// When called, onRefresh swaps the current session id into the stored JSON
					// body. A body that fails to parse is sent as it was.
					ApiRequest apiRequest = new ApiRequest(null, "/social/updateBookmarks", false, true, HttpMethod.POST, ResponseType.STRING, requestBody, null, callback, null) {
						@Override
						public void onRefresh() {
							if (getBody() != null) {

								try {
									JSONObject content = new JSONObject(getBody());
									content.put("sessionId", appService.getSessionId());
									setBody(content.toString());

								} catch (JSONException e) {}
							}
						}
					};
					
					appService.enqueueRequest(3, apiRequest);
				}
				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Posts setPublic "0" for one list. On "completed", the privacy change is written to the
	 * database when there is no adapter, or to the adapter at position when there is one, in both
	 * cases with a null URL. A null listId sends nothing and leaves the dialog showing.
	 */
	public static void makeListPrivate(Context context, AppService appService, final String listId, final UserListsPage.UserListsAdapter adapter, final Integer position, final Dialog loadingDialog) {
		final ListsDatabase database = ListsDatabase.getInstance(context);
		if (listId != null) {
			JSONObject content = new JSONObject();
			
			try {
				content.put("sessionId", appService.getSessionId());
				content.put("listId", listId);
				content.put("setPublic", "0");
				// Time is sent in seconds, as in the other requests of this class.
				content.put("currentTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
				
			} catch (Exception e) {e.printStackTrace(); return;}
			
			String requestBody = content.toString();
			
			RequestCallback callback = new RequestCallback() {
				
				@Override
				public void run() {
					String contents = (String) getValue("responseBody");
					try {
						JSONObject response = new JSONObject(contents);
						if (!response.has("status") || response.isNull("status"))
							throw new JSONException((String) null);
						
						// A status other than "completed" or "failed" is thrown too, so it ends in
						// the same dismiss-and-toast path.
						String status = response.getString("status");
						if (status.equals("completed")) {
							if (adapter == null) {
								database.updatePublished(listId, 0, null);
								
							} else {
								adapter.updateList(listId, 0, null, position);
							}
							
							if (loadingDialog != null)
								loadingDialog.dismiss();
							
						} else if (status.equals("failed")) {
							if (!response.has("error") || response.isNull("error"))
								throw new JSONException((String) null);
							
							String error = response.getString("error");
							
							if (loadingDialog != null)
								loadingDialog.dismiss();
							
							// Every "failed" reply ends in this same generic toast, whatever its
							// error value.
							Toast.makeText(context, R.string.list_action_error, Toast.LENGTH_SHORT).show();
						} else throw new JSONException(status);
						
					} catch (Exception e) {
						if (loadingDialog != null)
							loadingDialog.dismiss();
						
						Toast.makeText(context, R.string.list_action_error, Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			// Here the callback goes in the tenth constructor argument, the slot makeListPublic
			// uses for publishUrlCallback.
			ApiRequest apiRequest = new ApiRequest(null, "/social/listPrivacy", false, true, HttpMethod.POST, ResponseType.STRING, requestBody, null, null, callback) {
				@Override
				public void onRefresh() {
					if (getBody() != null) {

						try {
							JSONObject content = new JSONObject(getBody());
							content.put("sessionId", appService.getSessionId());
							setBody(content.toString());

						} catch (JSONException e) {}
					}
				}
			};	
			
			appService.enqueueRequest(3, apiRequest);
		}
	}
	
	public static void makeListPublic(Context context, AppService appService, final String listId, final UserListsPage.UserListsAdapter adapter, final Integer position, final Integer action, final Dialog loadingDialog) {
		// Sends setPublic "1" together with this list's pending changes under "bookmarkUpdates".
		// publishCallback parses the reply and stores the outcome with putValue under
		// "publishedUrl" and "listId", and publishUrlCallback reads those keys with getValue and
		// acts on them.
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				final ListsDatabase database = ListsDatabase.getInstance(context);
				
				if (listId != null) {
					JSONObject content = new JSONObject();
					JSONObject bookmarkUpdates = new JSONObject();	
					// The count it returns is not checked, so an empty bookmarkUpdates object is
					// still sent.
					SyncPayloadBuilder.addChanges(database, listId, bookmarkUpdates);
					
					try {
						content.put("sessionId", appService.getSessionId());
						content.put("listId", listId);
						content.put("setPublic", "1");
						content.put("currentTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
						content.put("bookmarkUpdates", bookmarkUpdates);
						
					} catch (Exception e) {e.printStackTrace(); return null;}
					
					String requestBody = content.toString();
					
					RequestCallback publishCallback = new RequestCallback() {
						
						@Override
						public void run() {
							// Ends as the server's URL, as "handled" after ids were reassigned, or
							// as null on any other outcome.
							String publishedUrl = null;
							
							String contents = (String) getValue("responseBody");
							try {
								JSONObject response = new JSONObject(contents);
								if (!response.has("status") || response.isNull("status"))
									throw new JSONException((String) null);
								
								String status = response.getString("status");
								if (status.equals("completed")) {
									if (!response.has("publishedURL") || response.isNull("publishedURL"))
										throw new JSONException((String) null);
									
									publishedUrl = response.getString("publishedURL");
									
								} else if (status.equals("failed")) {
									if (!response.has("error") || response.isNull("error"))
										throw new JSONException((String) null);
									
									String error = response.getString("error");
									if (error.equals("failedBookmarkUpdates")) {
										if (!response.has("errorPayloadResponse") || response.isNull("errorPayloadResponse"))
											throw new JSONException((String) null);
										
										// Only this list's changes were sent, so the id given
										// back is this list's new one.
										String newListId = handleErrorPayload(database, response.getJSONObject("errorPayloadResponse"));
										if (newListId != null) {
											publishedUrl = "handled";
											putValue("listId", newListId);
										}
									}
								}
								
							} catch (Exception e) {}
							
							putValue("publishedUrl", publishedUrl);
						}
					};
					
					RequestCallback publishUrlCallback = new RequestCallback() {
						
						@Override
						public void run() {
							String publishedUrl = (String) getValue("publishedUrl");
							
							// A null or empty value is treated as failure: the dialog is dismissed
							// and the error toast shown.
							if (publishedUrl == null || publishedUrl.equals("")) {
								if (loadingDialog != null)
									loadingDialog.dismiss();
								
								Toast.makeText(context, R.string.list_action_error, Toast.LENGTH_SHORT).show();
								
							} else {
								if (publishedUrl.equals("handled")) {
									// The list got a new id, so the whole publish request is
									// built and sent again under it.
									ListSync.makeListPublic(context, appService, (String) getValue("listId"), adapter, position, action, loadingDialog);
									
								} else {
									// The publish time is stored in milliseconds, 5000 ms ahead of
									// now, unlike the second-based preference dates.
									long publishTime = System.currentTimeMillis()+5000;
									database.insertPublish(listId, publishTime);
									// Uses this call's listId, which on a resend is the reassigned
									// id passed back in.
									ListSync.finishPublish(context, database, listId, publishedUrl, adapter, position, action);
									if (loadingDialog != null)
										loadingDialog.dismiss();
								}
							}
						}
					};
					
					ApiRequest apiRequest = new ApiRequest(null, "/social/listPrivacy", false, true, HttpMethod.POST, ResponseType.STRING, requestBody, null, publishCallback, publishUrlCallback) {
						@Override
						public void onRefresh() {
							if (getBody() != null) {

								try {
									JSONObject content = new JSONObject(getBody());
									content.put("sessionId", appService.getSessionId());
									setBody(content.toString());

								} catch (JSONException e) {}
							}
						}
					};
					
					appService.enqueueRequest(3, apiRequest);
				}
				
				return null;
			}
			
		}.execute();
	}
	
	/* returns the last new list id if the processing of the states needs to be repeated, else null */
	public static String handleErrorPayload(ListsDatabase database, JSONObject errorBody) throws JSONException {
		// Only "attemptToAddExistingListIds" can return an id. It does so when at least one failing
		// list id got a new UUId. Ids that throw are skipped.
		String newListId = null;
		
		// A missing errorMsg returns null, so the caller does not resend.
		if (!errorBody.has("errorMsg") || errorBody.isNull("errorMsg"))
			return null;
		
		String errorMsg = errorBody.getString("errorMsg");
		if (errorMsg.equals("attemptToAddExistingListIds")) {
			if (!errorBody.has("failingParameters") || errorBody.isNull("failingParameters"))
				return null;
			
			// newListId keeps the result of the last call that did not throw. For ["a","b"], if
			// "a" returns "x" and "b" throws, the result is "x"; if "b" returns null instead, the
			// result is null.
			JSONArray failingParameters = (JSONArray)errorBody.get("failingParameters");
			for (int index=0; index<failingParameters.length(); index++) {
				try {
					newListId = database.changeListUUId(failingParameters.getString(index));
				} catch (Exception e) {}
			}
			
		} else if (errorMsg.equals("attemptToAddDuplicateListIds")) {
									
		}
		
		// For any errorMsg other than "attemptToAddExistingListIds", this is still null.
		return newListId;
	}
	
	/**
	 * Clears this list's processed change rows and records it as published with its URL. When
	 * action is 1, it also opens a share chooser with the list name and the URL.
	 */
	public static void finishPublish(Context context, ListsDatabase database, String listId, String publishedUrl, UserListsPage.UserListsAdapter adapter, Integer position, Integer action) {
		database.deleteChanges("listUUId=? AND processedState>=?", new String[] {listId, String.valueOf(1)});
		
		if (adapter == null) {
			database.updatePublished(listId, 1, publishedUrl);
			
		} else {
			adapter.updateList(listId, 1, publishedUrl, position);
		}
        
        if (action != null && action == 1) {
        	// With action 1, context must be an Activity, because it is cast for the share dialog.
        	// The format string takes the name first and then the URL.
        	String listName = database.findList(listId).getName();
        	if (listName != null) {
        		String text = String.format(context.getString(R.string.sharecontent_sharedlisttext), listName, publishedUrl);
        		AthensBookDialogs.shareText((Activity) context, context.getString(R.string.sharecontent_choosertitle_list), text);
        	}
        }
	}

}
