/*
 * Plays a SMIL slideshow full screen. onCreate loads the model from a URI, from intent extras or
 * from saved state, or reuses a presenter kept across a configuration change. It then gives the
 * shared SmilPlayer the model's SMIL document and posts the start of playback to mHandler. Taps
 * and key presses toggle a SlideshowMediaController, which drives the player through
 * SmilPlayerController; that wrapper reports user start and pause back into mUserPaused, so
 * onResume restarts playback only when the user did not pause it. The document's end event
 * finishes the activity, and onDestroy then takes the listeners down.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import com.motorola.messaging.R;
import com.motorola.messaging.dom.smil.SmilPlayer;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.slideshow.SlideshowMediaController;
import com.motorola.messaging.slideshow.SlideshowPresenter;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.view.SlideView;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;

public class SlideshowActivity extends Activity implements EventListener {

	private static final boolean DEBUG = true;
	private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

	private static final String TAG = "SlideshowActivity";

	private static final String CONTROLLER_FLAG = "controller_showing";
	private static final String USER_PAUSE_FLAG = "user_paused";
	private static final String PLAYER_BUNDLE = "player_bundle";
	private static final int EV_HIDE_CONTROLLER = 100;
	private static final int EV_SHOW_CONTROLLER = 101;
	
	private static final String SLIDE_SHOW_END_EVENT = "SimlDocumentEnd";

	// this handler can be transfered into a view
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case EV_HIDE_CONTROLLER:
				if (mSmilPlayer != null) {
					mSmilPlayer.pause();
				}
				break;
			case EV_SHOW_CONTROLLER:
				if (mShowMediaController && mMediaController != null){
					mMediaController.show();
				}
				break;
			default:
				break;
			}
		}
	};

	private SmilPlayer mSmilPlayer;

	private SlideshowMediaController mMediaController;
	private SmilPlayerController mPlayerController;
	private SlideshowPresenter mPresenter;

	private static final int TM_NONE = 0;
	private static final int TM_START_TRACKING = 1;
	private static final int TM_SCROLLING = 2;

	/**
	 * A down event sets TM_START_TRACKING. A vertical move of at least the touch slop turns it
	 * into TM_SCROLLING. An up that is still in TM_START_TRACKING counts as a tap.
	 */
	private int mTouchState = TM_NONE;
	private int mTouchStartY;
	private boolean mShowMediaController = true;
	private boolean mUserPaused; // Indicates the user paused playback.
	
	private SMILDocument mSmilDoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (LOCAL_LOG) {
			Logger.verbose(TAG,"onCreate");
		}

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.slideshow);

		Intent intent = getIntent();
		Bundle playerBundle = null;
		SmilModel model = null;

		SlideView view = (SlideView) findViewById(R.id.slide_view);
		view.setHandler(mHandler);

		// Restarting
		if (savedInstanceState != null) {
			mUserPaused = savedInstanceState.getBoolean(USER_PAUSE_FLAG, false);
			playerBundle = savedInstanceState.getBundle(PLAYER_BUNDLE);
			mShowMediaController = savedInstanceState.getBoolean(CONTROLLER_FLAG, false);
			model = SmilModel.readStateFromBundle(getApplicationContext(), savedInstanceState);
		}  else {
			// This uri is for slide show use;
			Uri uri = intent.getData();
			if (uri != null) {
				try {
					// If creation throws, model stays null and the null check below finishes the
					// activity.
					model = SmilModel.createNew(getApplicationContext(), Model.CreationMode.RETRIEVE, uri, false);
				} catch (Exception e){
					Logger.warn(TAG,"Could not create model" + e);
				} 
			} else {
				// For view
				Bundle bundle = intent.getExtras();
				model = SmilModel.readStateFromBundle(getApplicationContext(), bundle);
			} 
		} 

		mSmilPlayer = SmilPlayer.getPlayer();

		// A presenter kept from onRetainNonConfigurationInstance was disabled in the old
		// onDestroy, so it needs the new view and enable() before use.
		mPresenter = (SlideshowPresenter) getLastNonConfigurationInstance();
		if(mPresenter == null) {
			if(model != null) {
				try {
					mPresenter = new SlideshowPresenter(this, view, model);
				} catch (MmsException e) {
					finish();
					return;
				}
			} else {
				finish();
				return;
			}
		} else {
			mPresenter.setView(view);
			mPresenter.enable();
		}

		// The listener added on the next line is removed in onDestroy. Without that, the retained
		// model's document would keep calling an activity that is gone.
		mSmilDoc = mPresenter.getModel().getSmilDocument();

		((EventTarget) mSmilDoc).addEventListener(SLIDE_SHOW_END_EVENT, this, false);

		try {
			mSmilPlayer.init(mSmilDoc);
		} catch (Throwable e) {
			Logger.warn(TAG, "Cannot play the slide show.", e);
			finish();
			return;
		}

		initMediaController();

		// The final copy lets the Runnable capture the bundle. Posting delays playOrRestore until
		// the main looper handles the message, which is after onCreate returns.
		final Bundle restoredPlayerBundle = playerBundle;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LOCAL_LOG) {
					Logger.verbose(TAG, "run");
				}
				mSmilPlayer.playOrRestore(restoredPlayerBundle);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mPresenter;
	}

	/**
	 * Every start or pause from the media controller goes through SmilPlayerController, which
	 * tells mPlayerListener so that mUserPaused follows user actions.
	 */
	private void initMediaController() {
		mPlayerController = new SmilPlayerController(mSmilPlayer);
		mPlayerController.setListener(mPlayerListener);
		mMediaController = new SlideshowMediaController(this, findViewById(R.id.slide_view), mPlayerController);

		mMediaController.setMediaPlayer(mPlayerController);
		// The first listener moves forward with next() and the second moves back with prev(). Each
		// one shows the controller again so it stays visible while the user steps through slides.
		mMediaController.setPrevNextListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSmilPlayer.next();
				mMediaController.show();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSmilPlayer.prev();
				mMediaController.show();
			}
		});
		// The click writes the model into a new bundle and hands it to SlideshowMediaListActivity
		// as extras. This is the same form onCreate's extras branch reads with
		// readStateFromBundle.
		mMediaController.setMediaListInfo(mPresenter.getModel().isSaveable(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();

				SmilModel model = mPresenter.getModel();

				if(model != null) {
					model.writeStateToBundle(bundle);
				}

				Intent intent = new Intent(SlideshowActivity.this, SlideshowMediaListActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Example with a slop of 16: down at y=100; a move to y=110 (distance 10) keeps tracking; a
	 * move to y=120 (distance 20) pauses the player, marks it user-paused and switches to
	 * scrolling, so the later up does not toggle. The event always goes on to super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (LOCAL_LOG) {
				Logger.verbose(TAG, "dispatchTouchEvent - ACTION_DOWN");
			}
			mTouchState = TM_START_TRACKING;
			mTouchStartY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (LOCAL_LOG) {
				Logger.verbose(TAG, "dispatchTouchEvent - ACTION_MOVE");
			}
			if (mTouchState == TM_START_TRACKING) {
				final int distance = Math.abs((int) ev.getY() - mTouchStartY);
				if (distance >= ViewConfiguration.get(this).getScaledTouchSlop()) {
					if (LOCAL_LOG) {
						Logger.verbose(TAG, "dispatchTouchEvent - scroll");
					}
					if (mSmilPlayer != null) {
						mSmilPlayer.pause();
						mUserPaused = true;
					}
					mTouchState = TM_SCROLLING;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		// Any action that is not down or move, ACTION_CANCEL included, ends tracking here. It
		// toggles the controller if no scroll happened.
		default:
			if (LOCAL_LOG) {
				Logger.verbose(TAG, "dispatchTouchEvent - ACTION_UP or default");
			}
			if (mTouchState == TM_START_TRACKING) {
				if (LOCAL_LOG) {
					Logger.verbose(TAG, "dispatchTouchEvent - simple click");
				}
				if (mSmilPlayer != null && mMediaController != null) {
					mMediaController.toogle();
				}
			}
			mTouchState = TM_NONE;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause() {
		if (LOCAL_LOG) {
			Logger.verbose(TAG, "onPause");
		}
		super.onPause();
		// mUserPaused is left as it is, so onResume can restart a show the system paused.
		if (mSmilPlayer != null) {
			mSmilPlayer.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (LOCAL_LOG) {
			Logger.verbose(TAG, "onResume");
		}
		if (mSmilPlayer != null) {
			// A show paused by a scroll or by the controller's pause stays paused after the
			// activity comes back.
			if (mSmilPlayer.isPausedState() && !mUserPaused) {
				mSmilPlayer.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (LOCAL_LOG) {
			Logger.debug(TAG, "onSaveInstanceState");
		}
		// Each value saved here is read back in onCreate's restart branch, and the model's own
		// state sits in the same outState.
		outState.putBundle(PLAYER_BUNDLE, mSmilPlayer.getCurrentState());
		outState.putBoolean(CONTROLLER_FLAG, mMediaController.isShowing());
		outState.putBoolean(USER_PAUSE_FLAG, mUserPaused);
		SmilModel smilModel = mPresenter.getModel();
		if(smilModel != null) {
			smilModel.writeStateToBundle(outState);
		}
	}

	@Override
	protected void onDestroy() {
		if (LOCAL_LOG) {
			Logger.verbose(TAG, "onDestroy");
		}

		super.onDestroy();

		if (mSmilDoc != null) {
			((EventTarget) mSmilDoc).removeEventListener(SLIDE_SHOW_END_EVENT, this, false);
		}
		
		// On a configuration change the player is not stopped. The new instance restores it from
		// PLAYER_BUNDLE.
		if (mSmilPlayer != null && isFinishing()) {
			mSmilPlayer.stop();
		}

		if (mPlayerController != null) {
			// Clearing the listener stops the controller wrapper from writing into this destroyed
			// activity's mUserPaused.
			mPlayerController.setListener(null);
		}

		if (mMediaController != null) {
			mMediaController.hide();
		}

		if (mPresenter != null) {
			mPresenter.disable();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			if (mSmilPlayer != null && mMediaController != null) {
				mMediaController.toogle();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adapts SmilPlayer to the media controller's control interface. Only start and pause also
	 * notify the listener, so just these controller actions change mUserPaused.
	 */
	private static class SmilPlayerController implements SlideshowMediaController.MediaPlayerControl {

		private final SmilPlayer mPlayer;
		private PlayerListener mListener;

		public SmilPlayerController(SmilPlayer player) {
			mPlayer = player;
		}

		public void setListener(PlayerListener listener) {
			mListener = listener;
		}

		public static interface PlayerListener {
			void onStart();
			void onPause();
		}

		@Override
		public int getCurrentPosition() {
			return mPlayer.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return mPlayer.getDuration();
		}

        @Override
		public int getCurrentSlide() {
            return mPlayer.getCurrentSlide();
        }

        @Override
		public int getNumOfSlides() {
            return mPlayer.getNumOfSlides();
        }

		@Override
		public boolean isPlaying() {
			return (mPlayer != null) ? mPlayer.isPlayingState() : false;
		}

		@Override
		public void pause() {
			if (mPlayer != null) {
				mPlayer.pause();
				if (mListener != null) {
					mListener.onPause();
				}
			}
		}

		@Override
		public void seekTo(int pos) {
		}

		@Override
		public void start() {
			if (mPlayer != null) {
				mPlayer.start();
				if (mListener != null) {
					mListener.onStart();
				}
			}
		}
	}

	/**
	 * As a field initializer it is built before onCreate runs, so it already exists when
	 * initMediaController hands it to the wrapper.
	 */
	private SmilPlayerController.PlayerListener mPlayerListener = new SmilPlayerController.PlayerListener() {

		@Override
		public void onPause() {
			mUserPaused = true;
		}

		@Override
		public void onStart() {
			mUserPaused = false;
		}
	};

	@Override
	public void handleEvent(Event evt) {
		// finish() makes isFinishing true, so the following onDestroy stops the player.
		if(evt.getType().equals(SLIDE_SHOW_END_EVENT)) {
			if(LOCAL_LOG) {
				Logger.verbose(TAG, "End Event received");
			}
			finish();
		}
	}
}
