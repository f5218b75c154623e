/*
 * Robolectric tests that send single requests through NetworkManager's queue to the server from
 * TestApp.server(). The helper send builds an ApiRequest with two callbacks and waits until the
 * second one has run. The primary callback stores a value with putValue, and the secondary reads
 * it and the response body with getValue, which shows that values pass from one callback to the
 * other. The tests check URL resolution, the POST body, the threads each callback runs on, and the
 * null body after a failure.
 */
package gr.quavevan.android.AthensBook.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import gr.quavevan.android.AthensBook.Screens;
import gr.quavevan.android.AthensBook.TestApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request queue's rules, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	/** Sends one request and returns what its secondary callback saw, once it ran. */
	private Map<String, Object> send(String url, HttpMethod method, String body) {
		// Filled only by the secondary callback, so the presence of "secondaryOnMain" marks the
		// end of the request.
		final Map<String, Object> seen = new HashMap<String, Object>();
		RequestCallback primary = new RequestCallback() {
			@Override
			public void run() {
				// Records whether the primary callback runs on the main looper; the first test
				// expects it not to.
				putValue("primaryOnMain", Looper.myLooper() == Looper.getMainLooper());
			}
		};
		RequestCallback secondary = new RequestCallback() {
			@Override
			public void run() {
				seen.put("responseBody", getValue("responseBody"));
				seen.put("primaryOnMain", getValue("primaryOnMain"));
				seen.put("secondaryOnMain", Looper.myLooper() == Looper.getMainLooper());
			}
		};
		NetworkManager.getInstance(RuntimeEnvironment.getApplication()).enqueueRequest(7,
				new ApiRequest(null, url, false, false, method, ResponseType.STRING, body, null, primary, secondary) {
					@Override
					public void onRefresh() {
					}
				});
		// Polls until the secondary callback has written its last key.
		Screens.waitFor(() -> seen.containsKey("secondaryOnMain"));
		return seen;
	}

	@Test
	public void relativeAndAbsoluteUrlsReachTheServerAndTheCallbacksShareTheirValues() throws Exception {
		// A path relative to the server and the same address written in full must give the same
		// body.
		Map<String, Object> relative = send("/clientauth/versionCheck/android/1", HttpMethod.GET, null);
		Map<String, Object> absolute = send(TestApp.server().baseUrl() + "/clientauth/versionCheck/android/1", HttpMethod.GET, null);

		assertEquals(1, new JSONObject((String) relative.get("responseBody")).getInt("latest_release_version"));
		assertEquals(relative.get("responseBody"), absolute.get("responseBody"));
		assertEquals(Boolean.FALSE, relative.get("primaryOnMain"));
		assertEquals(Boolean.TRUE, relative.get("secondaryOnMain"));
	}

	@Test
	public void aPostSendsItsTagAsTheBody() throws Exception {
		// For a POST, the body string given here is sent as the request body, and the login reply
		// carries a sessionId.
		Map<String, Object> reply = send("/clientauth/login", HttpMethod.POST, "{\"deviceId\":\"device-1\"}");

		assertTrue(new JSONObject((String) reply.get("responseBody")).has("sessionId"));
	}

	@Test
	public void aFailedRequestGivesANullBody() {
		// A path the server does not know and an address that cannot be reached both leave
		// responseBody null.
		assertNull(send("/no/such/path", HttpMethod.GET, null).get("responseBody"));
		assertNull(send("http://127.0.0.1:1/unreachable", HttpMethod.GET, null).get("responseBody"));
	}
}
