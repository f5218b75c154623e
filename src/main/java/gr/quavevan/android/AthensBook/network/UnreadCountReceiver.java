package gr.quavevan.android.AthensBook.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the number of unviewed items.
 */
class UnreadCountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkManager.unviewedCount = intent.getIntExtra("unviewedCount", 0);
	}

}
