/*
 * Activity used in place of a progress dialog: it shows a message from the launching intent and
 * stays open until a "dismiss_my_dialog" broadcast arrives. While it runs, progress broadcasts
 * that carry a counter and a line total go through a Handler, which rewrites the text with a
 * percentage. Both receivers are registered with the shared broadcast permission in onResume and
 * unregistered in onDestroy, so they keep listening while the activity is paused.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.MainActivity;

/**
 * <p>
 * Description: ProgressDialog clone implemented as an activity.
 * </p>
 */
public class MyProgressDialog extends Activity
{
	private TextView messageView;
	private ProgressBar progressBar;
	private String message;


	private BroadcastReceiver dismissReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("dismiss_my_dialog"))
			{
				dismiss();
			}
		}
	};
	
	/**
	 * This receiver listen for updating progress
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("update_better_progress"))
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					// Once progress arrives, the text prefix changes from the intent's message to
					// the local-storage update string.
					message = context.getString(R.string.progress_string_updating_local_storage);
					Message msg = progressHandler.obtainMessage();
					// 16 is the code that handleMessage checks; the broadcast's extras are passed
					// along as the message data.
					msg.what = 16;
					msg.setData(extras);
					progressHandler.sendMessage(msg);
				}
			}
		}
	};


	/**
	 * This handler listen to messages sent from receiver and update progress
	 */
	private Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 16:
					Bundle data = msg.getData();
					int progress = data.getInt("counter");
					int total = data.getInt("fileLines");
					// A zero counter leaves the text unchanged, and a zero total is skipped before
					// it can be used as a divisor.
					if (progress == 0 || total == 0)
					{
						break;
					}
	
					// Truncated to a whole percent, e.g. a counter of 250 out of 1000 lines gives
					// 25.
					int percent = (int) ((double) progress / (double) total * 100.0);
	
					messageView.setText(message + "\r\n" + percent + " %");
					break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.my_progress_dialog);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		messageView = (TextView) findViewById(R.id.progress_dialog_message);
		progressBar = (ProgressBar) findViewById(R.id.progress_dialog_progressbar);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("message"))
			{
				message = extras.getString("message");
			}
		}
		
		messageView.setText(message);
	}

	private void dismiss()
	{
		finish();
	}

	@Override
	protected void onResume()
	{
		try
		{
			// unregisterReceiver throws for a receiver that is not registered, so failures are
			// ignored; unregistering first keeps a repeated resume from registering the same
			// receiver twice.
			unregisterReceiver(dismissReceiver);
			unregisterReceiver(progressReceiver);
		}
		catch (Exception ex)
		{
		}
		registerReceiver(dismissReceiver, new IntentFilter("dismiss_my_dialog"), MainActivity.broadcastPermission, null);
		registerReceiver(progressReceiver, new IntentFilter("update_better_progress"), MainActivity.broadcastPermission, null);

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Same guard as in onResume, for the case where the receivers were never registered.
			unregisterReceiver(dismissReceiver);
			unregisterReceiver(progressReceiver);
		}
		catch (Exception ex)
		{
		}

		super.onDestroy();
	}
}
