/*
 * Plays a bundled audio asset as a repeat-counted chant. `onCreate` calls `init` to wire the views
 * to the single click handler. The play/pause button calls `playAudio`, which loads `strFileName`
 * from the assets into the one shared `MediaPlayer`. It also starts a one-second `Timer` whose
 * task posts `changeImage` to the UI thread to swap the dashboard picture by playback position.
 * `onCompletion` counts each finished play against the target `count` set by the repeat rows, and
 * either replays or resets everything through `stop`. The stop button, pause, back and destroy
 * paths all go through `stop`, which resets the player so a later `playAudio` can load it again.
 */
package com.rennovio.hanumanvadvanalstotra;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennovio.hanumanwadawanalstotra.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayMantra extends Activity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener {

	LinearLayout llRepeatFirst, llRepeatSecond, llRepeatThired, llRepeatFourth;
	ImageView ivDashboard, ivPlayPause, ivStop, ivRateus;
	MediaPlayer mp;

	public int playedCount = 0;
	/**
	 * Static, so the value is shared by every instance of this activity. `onCompletion` replays
	 * while `playedCount <= count`, so with `count` 3 the asset plays four times: completions 1 to
	 * 3 each replay, and the fourth ends the session. With `count` 0 it plays once.
	 */
	static int count = 0;

	/**
	 * With `bPlay` true, the next play/pause tap starts playback. `bPause` then decides between
	 * resuming the paused player and loading the asset afresh.
	 */
	boolean bPlay = true;
	boolean bPause = false;
	TextView txtCountValue, txtMantraTitle;
	TextView txtFirst, txtSecond, txtThird, txtFourth;
	String filename = "";
	boolean isBack = false;
	/**
	 * These are thresholds in decimal minutes, not minutes:seconds: 1.32 means 79.2 seconds of
	 * playback.
	 */
	double first = 1.32;
	double second = 2.42;
	double third = 3.51;
	double fourth = 4.48;
	double fifth = 5.28;

	Timer timer;
	MyTimerTask myTimerTask;

	String strFileName = "0.mp3";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `init`, because `init` looks up views in it.
		setContentView(R.layout.play);
		//Screen On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		init();
	}

	private void init() {
		
		// Hides the default title and icon so that only the inflated custom view shows in the
		// action bar.
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);

		View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		txtCountValue = (TextView) findViewById(R.id.txtCountValue);
		txtMantraTitle = (TextView) findViewById(R.id.txtMantratitle);
		txtFirst = (TextView) findViewById(R.id.txtFirst);
		txtSecond = (TextView) findViewById(R.id.txtSecond);
		txtThird = (TextView) findViewById(R.id.txtThird);
		txtFourth = (TextView) findViewById(R.id.txtFourth);
		llRepeatFirst = (LinearLayout) findViewById(R.id.llRepeatFirst);
		llRepeatSecond = (LinearLayout) findViewById(R.id.llRepeatSecond);
		llRepeatThired = (LinearLayout) findViewById(R.id.llRepeatThired);
		llRepeatFourth = (LinearLayout) findViewById(R.id.llRepeatfourth);
		ivDashboard = (ImageView) findViewById(R.id.ivDashboardImage);
		ivPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
		ivStop = (ImageView) findViewById(R.id.ivStop);
		llRepeatFirst.setOnClickListener(this);
		llRepeatSecond.setOnClickListener(this);
		llRepeatThired.setOnClickListener(this);
		llRepeatFourth.setOnClickListener(this);
		ivPlayPause.setOnClickListener(this);
		ivStop.setOnClickListener(this);
		// One player is created here and reused for every play. Reuse relies on `stop` or
		// `onCompletion` resetting it to idle before `playAudio` sets a new data source.
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
		ivRateus = (ImageView) findViewById(R.id.ivRateUs);
		// The rate-us icon is hidden. Tapping the mantra title instead opens this package's store
		// page.
		ivRateus.setVisibility(View.INVISIBLE);
		txtMantraTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {

					startActivity(myAppLinkToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(PlayMantra.this,
							" unable to find market app", Toast.LENGTH_LONG)
							.show();
				}

			}
		});
	}

	/**
	 * Loads the asset at its offset and length within the package and starts it. Errors are only
	 * printed, and the timer below is started even when loading failed.
	 */
	private void playAudio() {
		Log.e("PlayMantra", "play audio");
		try {

			AssetFileDescriptor afd = getAssets().openFd(strFileName);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
			mp.setVolume(3.0f, 3.0f);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cancelling any previous timer keeps a single task polling the player.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		myTimerTask = new MyTimerTask();
		// Runs immediately, then every 1000 ms.
		timer.scheduleAtFixedRate(myTimerTask, 0, 1000);

	}

	/**
	 * `TimerTask.run` executes on the `Timer`'s background thread, so the image update is posted
	 * to the UI thread, where views may be changed.
	 */
	public class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeImage(mp.getCurrentPosition());
				}
			});

		}

	}

	protected void changeImage(int current) { // image switch points in minutes:
												// 1.32 2.42 3.51 4.48 5.28

		double minutes = (current / 1000) / 60.0;
		Log.e("Timer ", "minutes " + minutes);
		// The integer division drops the milliseconds first. For example, position 80000 gives 80
		// / 60.0 = 1.333, which is above 1.32 and not above 2.42, so image two is shown.
		if (minutes <= first) {
			ivDashboard.setImageResource(R.drawable.one);
		} else if (minutes > first && minutes <= second) {
			ivDashboard.setImageResource(R.drawable.two);
		} else if (minutes > second && minutes <= third) {
			ivDashboard.setImageResource(R.drawable.three);
		} else if (minutes > third && minutes <= fourth) {
			ivDashboard.setImageResource(R.drawable.four);
		} else if (minutes > fourth && minutes <= fifth) {
			ivDashboard.setImageResource(R.drawable.five);
		} else if (minutes > fifth) {
			ivDashboard.setImageResource(R.drawable.six);
		}

	}

	/**
	 * The repeat rows only set the target `count`, zero `playedCount` and highlight the chosen
	 * label; they do not start playback.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llRepeatFirst:
			count = 3;
			Log.e("PlayMantra", "11 clicked " + count);
			playedCount = 0;
			txtFirst.setTextColor(Color.parseColor("#9c4a0d"));
			txtSecond.setTextColor(Color.parseColor("#000000"));
			txtThird.setTextColor(Color.parseColor("#000000"));
			txtFourth.setTextColor(Color.parseColor("#000000"));

			break;
		case R.id.llRepeatSecond:
			count = 21;
			Log.e("PlayMantra", "21 clicked " + count);
			playedCount = 0;
			
			txtFirst.setTextColor(Color.parseColor("#000000"));
			txtSecond.setTextColor(Color.parseColor("#9c4a0d"));
			txtThird.setTextColor(Color.parseColor("#000000"));
			txtFourth.setTextColor(Color.parseColor("#000000"));
			break;
		case R.id.llRepeatThired:
			count = 51;
			Log.e("PlayMantra", "51 clicked " + count);
			playedCount = 0;
			txtFirst.setTextColor(Color.parseColor("#000000"));
			txtSecond.setTextColor(Color.parseColor("#000000"));
			txtThird.setTextColor(Color.parseColor("#9c4a0d"));
			txtFourth.setTextColor(Color.parseColor("#000000"));
			break;
		case R.id.llRepeatfourth:
			count = 108;
			Log.e("PlayMantra", "108 clicked " + count);
			playedCount = 0;
			txtFirst.setTextColor(Color.parseColor("#000000"));
			txtSecond.setTextColor(Color.parseColor("#000000"));
			txtThird.setTextColor(Color.parseColor("#000000"));
			txtFourth.setTextColor(Color.parseColor("#9c4a0d"));
			break;
		case R.id.ivStop:

			stop();
			bPlay = true;
			bPause = false;
			count = 0;
			playedCount = 0;
			ivPlayPause.setImageResource(R.drawable.play);
			txtCountValue.setText("Count= 0");
			txtFirst.setTextColor(Color.parseColor("#000000"));
			txtSecond.setTextColor(Color.parseColor("#000000"));
			txtThird.setTextColor(Color.parseColor("#000000"));
			txtFourth.setTextColor(Color.parseColor("#000000"));
			break;
		// `bPlay` true with `bPause` false loads and starts the asset afresh. `bPlay` true with
		// `bPause` true resumes the paused player. `bPlay` false pauses it.
		case R.id.ivPlayPause:
			if (mp != null) {
				if (bPlay) {
					bPlay = false;
					if (bPause) {
						bPause = false;
						mp.start();
						ivPlayPause.setImageResource(R.drawable.pause);

					} else {
						playAudio();
						ivPlayPause.setImageResource(R.drawable.pause);
					}

				} else {
					bPlay = true;
					bPause = true;
					mp.pause();
					ivPlayPause.setImageResource(R.drawable.play);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The player is stopped and reset before `release`, and the field is nulled so that
	 * `onResume`'s null check would build a new one.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
		mp.release();
		mp = null;
	}

	/**
	 * Leaves the player idle and ends the position polling, so the dashboard image stops updating.
	 */
	private void stop() {
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			// a paused player must be reset too, or the next setDataSource fails
			mp.reset();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Playback is halted whenever the activity leaves the foreground, and `onResume` then restores
	 * the idle UI.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		count = 0;
		playedCount = 0;
		bPlay = true;
		bPause = false;

		if (mp == null) {
			mp = new MediaPlayer();
		}
		ivPlayPause.setImageResource(R.drawable.play);
		txtCountValue.setText("Count= " + playedCount);
		txtFirst.setTextColor(Color.parseColor("#000000"));
		txtSecond.setTextColor(Color.parseColor("#000000"));
		txtThird.setTextColor(Color.parseColor("#000000"));
		txtFourth.setTextColor(Color.parseColor("#000000"));

	}

	/**
	 * The first press stops playback, sets `isBack` and shows a hint. Once `isBack` is set, the
	 * next press finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		stop();
		if (isBack) {
			stop();
			finish();
		} else {
			isBack = true;
			bPlay = true;
			bPause = false;
			ivPlayPause.setImageResource(R.drawable.play);
			Toast.makeText(this, "Press again to exit", Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Each finished play is counted and shown. If the count is still within the target, the player
	 * is stopped and reset so that `playAudio` can set the data source again. Otherwise the
	 * session is cleared exactly as the stop button does.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playedCount++;
		txtCountValue.setText("Count= " + playedCount);
		Log.e("PlayMantra", "on completion");
		Log.e("PlayMantra", "on completion playcount " + playedCount);
		Log.e("PlayMantra", "on completion count " + count);
		if (playedCount <= count) {
			Log.e("PlayMantra", "on completion in if loop");
			mp.stop();
			mp.reset();
			playAudio();
		} else {
			stop();
			bPlay = true;
			bPause = false;
			count = 0;
			playedCount = 0;
			ivPlayPause.setImageResource(R.drawable.play);
			txtCountValue.setText("Count= 0");
			txtFirst.setTextColor(Color.parseColor("#000000"));
			txtSecond.setTextColor(Color.parseColor("#000000"));
			txtThird.setTextColor(Color.parseColor("#000000"));
			txtFourth.setTextColor(Color.parseColor("#000000"));

		}

	}

}
