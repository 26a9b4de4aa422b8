/*
 * Plays a video in a VideoView while a player handle, reached through App calls, reacts to button
 * presses, EEG data and playback timers. onCreate either builds a new handle or waits for
 * onRestoreInstanceState to take one back from the bundle, and the lifecycle methods hand that
 * handle on or delete it. The playback methods keep mPlaying and mPaused in step and register the
 * activity and its Session as EEG sinks only while video runs. A Handler on the main thread fades
 * the controls out after a delay, and polls every 50 ms for a timer set as an absolute playback
 * position. The meters are re-stacked whenever the orientation changes.
 */
package com.quarazo.quarazo.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.quarazo.common.Eeg;
import com.quarazo.common.Session;
import com.quarazo.common.activity.BaseActivity;
import com.quarazo.common.fragment.HomeFragment;
import com.quarazo.quarazo.App;
import com.quarazo.quarazo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Full-screen video player driven by a native MPY player handle. EEG attention and meditation
 * values go to that handle and fill three meters. mMpyPlayer is zero after onSaveInstanceState, which
 * hands it to the bundle, and after onStop when finishing.
 */
public class QuaraZoActivity extends BaseActivity
        implements AudioManager.OnAudioFocusChangeListener, Eeg.EegSink {
    private static final String TAG = "QuaraZoActivity";

    /**
     * Intent extra key read in onCreate; an empty value closes the activity before any view or
     * player is set up.
     */
    public static final String PARAM_VIDEO_FILE_NAME = "videoFileName";

    /**
     * Bundle keys written together in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String STATE_MPY_PLAYER = "MpyPlayer";
    private static final String STATE_PLAYING = "playing";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_PLAYBACK_POS = "PlaybackPos";
    private static final String STATE_URI = "Uri";
    private static final String STATE_MPY_TIMER = "MpyTimer";

    /**
     * Milliseconds after the last showControls call or button click before OnControlsTimeout hides
     * the controls.
     */
    private final int CONTROLS_HIDE_TIMEOUT = 2000;
    /**
     * Milliseconds used for both the fade-in and the fade-out of the controls.
     */
    private final int CONTROLS_FADE_DURATION = 500;

    /**
     * Intent value, passed to the player handle and stored as the session's source name.
     */
    private String mMpyUri;
    /**
     * Source currently set on the VideoView; playVideo compares against it so that resuming the
     * same source does not reload it.
     */
    private String mVideoUri;

    /**
     * Player handle; 0 means this activity holds none.
     */
    private long mMpyPlayer;
    /**
     * Absolute playback position in milliseconds at which the timer expires, or 0 when no timer
     * runs; for example startTimer(5000, true) at position 12000 stores 17000.
     */
    private long mMpyTimer;

    /**
     * Created on the main thread, so the controls timeout and the timer polling both run there.
     */
    private Handler mHandler = new Handler();

    private boolean mPlaying;
    private boolean mPaused;
    /**
     * True while the volume is lowered for a duckable focus loss, so the next focus gain restores
     * volume instead of resuming play.
     */
    private boolean mDucked;
    /**
     * Set only when seekVideo had to pause a playing video; onSeekComplete uses it to start
     * playback again.
     */
    private boolean mSeeking;
    /**
     * Gates audio focus handling and timer checks while the activity is in the background.
     */
    private boolean mActivityPaused;
    /**
     * Ends the CheckMpyTimer chain after onDestroy.
     */
    private boolean mActivityDestroyed;
    /**
     * Fallback position for when MediaPlayer.getCurrentPosition throws.
     */
    private int mLastKnownPosition;
    /**
     * Position taken in onPause and written to the bundle as the resume point.
     */
    private int mTimestampAtOnPause;

    private AudioManager mAudioManager;
    /**
     * Null until the VideoView reports prepared; every use checks for null, except restoring
     * volume after ducking.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Bundle kept from onSaveInstanceState and replayed in onResume when the same instance returns
     * without being re-created, because the handle was zeroed when saved.
     */
    private Bundle mSavedState;

    private ConstraintLayout mRoot;
    private VideoView mVideoView;
    private View mControls;
    private ImageButton mBtnPlayPause;

    /**
     * Index 0 is attention, 1 meditation, 2 the combined meter; the same index picks the tint
     * color and the needle list.
     */
    private ImageView[] mMeters = new ImageView[3];
    /**
     * Controls state: 0 hidden, 1 fading in, 2 fully visible, 3 fading out; it starts at 2 because
     * the layout shows the controls.
     */
    private int mControlsState = 2;
    /**
     * All false at first, so showMeters keeps every meter hidden until setMeterVisible enables
     * one.
     */
    private boolean[] mMeterVisible = new boolean[3];

    /**
     * Needle views currently shown on each meter, indexed like mMeters.
     */
    private List<ImageView>[] mTargets = new List[]{
            new ArrayList<ImageView>(),
            new ArrayList<ImageView>(),
            new ArrayList<ImageView>()};
    /**
     * Needles taken off the meters by clearTargetPoints and kept for reuse by addTargetPoint.
     */
    private List<ImageView> mUnusedTargets = new ArrayList<>();

    private Session mSession;

    @Override
    public void finalize() {
        // After onSaveInstanceState, or onStop when finishing, the handle is already 0 here.
        App.deleteMpyPlayer(mMpyPlayer);
    }

    /**
     * Hands the layout to BaseActivity, which inflates it.
     */
    public QuaraZoActivity() {
        super(R.layout.activity_mynd_play);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMpyUri = getIntent().getStringExtra(PARAM_VIDEO_FILE_NAME);
        if (mMpyUri.length() == 0) {
            finish();
            return;
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mRoot = findViewById(R.id.root);
        mControls = findViewById(R.id.controls);
        mVideoView = findViewById(R.id.videoView);
        View btnBackward = findViewById(R.id.btnBackward);
        mBtnPlayPause = findViewById(R.id.btnPlayPause);
        View btnForward = findViewById(R.id.btnForward);

        mMeters[0] = findViewById(R.id.ivMyndBarAttention);
        mMeters[1] = findViewById(R.id.ivMyndBarMeditation);
        mMeters[2] = findViewById(R.id.ivMyndBarZone);

        // Tints each meter with the chart color of the same index.
        for (int i = 0; i < 3; i++) {
            mMeters[i].setImageTintList(ColorStateList.valueOf(HomeFragment.DataSetColors[i]));
        }

        ((View) mVideoView.getParent()).setOnTouchListener(OnVideoClick);
        btnBackward.setOnClickListener(OnBackwardClick);
        mBtnPlayPause.setOnClickListener(OnPlayPauseClick);
        btnForward.setOnClickListener(OnForwardsClick);

        // Only a fresh start builds a player and session; a re-created activity gets the handle
        // from the bundle in onRestoreInstanceState.
        if (savedInstanceState == null) {
            mMpyPlayer = App.newMpyPlayer(mMpyUri, getAssets(), this);

            mSession = new Session(App.mpyPlayerGetTitle(mMpyPlayer),
                    "",
                    Calendar.getInstance().getTime(),
                    Session.SESSION_MYND_PLAY,
                    mMpyUri);

            App.mpyPlayerPlay(mMpyPlayer);
        }

        // mControlsState is 2 here, so this only makes the controls visible and schedules their
        // hiding.
        showControls();

        // Passing false hides every meter and needle whatever mMeterVisible holds.
        showMeters(false);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Restart only when seekVideo paused a playing video; a seek made while
                        // paused leaves it paused.
                        if (mSeeking) {
                            mSeeking = false;
                            mMediaPlayer.start();
                        }
                    }
                });
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Used until playVideo sets a source and replaces this listener with one that also
                // tells the player about completion.
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-stacks the meters for the new orientation.
        handleOrientation(newConfig.orientation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityPaused = true;
        // Read before the video pauses, so the bundle stores the position the user last saw.
        mTimestampAtOnPause = mLastKnownPosition = mVideoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This instance saved state but was not destroyed, so the zeroed handle and the playback
        // state are read back from the kept bundle.
        if (mSavedState != null) {
            onRestoreInstanceState(mSavedState);
            mSavedState = null;
        }
        mActivityPaused = false;
        handleOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The handle moves into the bundle; zeroing it below keeps finalize and onStop from
        // deleting a player the next instance will use.
        outState.putLong(STATE_MPY_PLAYER, mMpyPlayer);
        outState.putBoolean(STATE_PLAYING, mPlaying);
        outState.putBoolean(STATE_PAUSED, mPaused);

        outState.putLong(STATE_MPY_TIMER, mMpyTimer);
        Log.d(TAG, "Saved mMpyTimer " + mMpyTimer);

        // Pauses the player before its handle is given away.
        App.mpyPlayerPausePlayer(mMpyPlayer);

        outState.putInt(STATE_PLAYBACK_POS, mTimestampAtOnPause);
        outState.putString(STATE_URI, mVideoUri);

        // clear the current player handle
        mMpyPlayer = 0;
        mSavedState = outState;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mMpyPlayer = savedInstanceState.getLong(STATE_MPY_PLAYER, 0);

        // A re-created activity has no source yet, so it is set from the bundle; a resumed
        // instance keeps its own.
        if (mVideoUri == null) {
            mVideoUri = savedInstanceState.getString(STATE_URI);
            mVideoView.setVideoURI(Uri.parse(mVideoUri));
        }

        int startPos = savedInstanceState.getInt(STATE_PLAYBACK_POS, 0);
        // Seeks to the position taken in onPause.
        mVideoView.seekTo(startPos);

        // Defaults cover a bundle without these keys: playing, not paused.
        mPlaying = savedInstanceState.getBoolean(STATE_PLAYING, true);
        mPaused = savedInstanceState.getBoolean(STATE_PAUSED, false);

        // Re-attaches the restored handle to this activity.
        App.mpyPlayerRestorePlayer(mMpyPlayer, this);
        // A re-created activity records the rest of the playback in a session of its own.
        if (mSession == null)
            mSession = new Session(App.mpyPlayerGetTitle(mMpyPlayer), "", Calendar.getInstance().getTime(), Session.SESSION_MYND_PLAY, mMpyUri);

        if (mPlaying) {
            // The state save paused the video; playVideo resumes the source set above and
            // registers the EEG sinks again.
            mPlaying = false;
            mPaused = true;
            App.mpyPlayerUnpause(mMpyPlayer);
            mVideoView.start();
            mBtnPlayPause.setImageResource(R.drawable.ic_pause);
        }

        // A running timer is restored and its polling restarted; removing first keeps only one
        // polling chain alive.
        mMpyTimer = savedInstanceState.getLong(STATE_MPY_TIMER, 0);
        Log.d(TAG, "Restored MpyTimer " + mMpyTimer);
        if (mMpyTimer != 0) {
            mHandler.removeCallbacks(CheckMpyTimer);
            mHandler.post(CheckMpyTimer);
        }

        if (mPaused) {
            mBtnPlayPause.setImageResource(R.drawable.ic_play_button);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Since Android 9 onStop comes before onSaveInstanceState, which hands the player on, so
        // it is deleted only when the activity is finishing.
        if (isFinishing()) {
            App.deleteMpyPlayer(mMpyPlayer);
            mMpyPlayer = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so a pending CheckMpyTimer run stops its chain.
        mActivityDestroyed = true;
        super.onDestroy();
        Eeg.unregister(mSession);
        Eeg.unregister(this);
        // Both are null when the activity closed at once for an empty file name.
        if (mSession != null) {
            mAudioManager.abandonAudioFocus(this);
            mSession.save(this);
            App.addSession(this, mSession);
        }
        mSession = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mActivityPaused) return; // if the activity is closed or in the background no interaction must occur by anyone

        switch (focusChange) {
            // A temporary or permanent loss pauses through the player handle.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // pause
                App.mpyPlayerPause(mMpyPlayer);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 20 percent when a MediaPlayer exists; without one
                // the player is paused instead.
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0.2f, 0.2f);
                    mDucked = true;
                } else {
                    // pause
                    App.mpyPlayerPause(mMpyPlayer);
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // A gain after ducking only restores full volume; a gain after a loss asks the
                // player to play again.
                if (mDucked) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    // resume
                    App.mpyPlayerPlay(mMpyPlayer);
                }
                mDucked = false;
                break;
        }
    }

    private void handleOrientation(int orientation) {
        // Starts from the current layout, then drops every vertical anchor of the three meters
        // before setting new ones.
        ConstraintSet set = new ConstraintSet();
        set.clone(mRoot);

        set.clear(R.id.ivMyndBarAttention, ConstraintSet.TOP);
        set.clear(R.id.ivMyndBarMeditation, ConstraintSet.TOP);
        set.clear(R.id.ivMyndBarZone, ConstraintSet.TOP);

        set.clear(R.id.ivMyndBarAttention, ConstraintSet.BOTTOM);
        set.clear(R.id.ivMyndBarMeditation, ConstraintSet.BOTTOM);
        set.clear(R.id.ivMyndBarZone, ConstraintSet.BOTTOM);

        // 24 dp in pixels; at a density of 2 this is 48 px.
        int spacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        // Landscape stacks upward from the controls: attention right above them, meditation above
        // it, the combined meter on top.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            set.connect(R.id.ivMyndBarAttention, ConstraintSet.BOTTOM, R.id.controls, ConstraintSet.TOP, spacing);
            set.connect(R.id.ivMyndBarMeditation, ConstraintSet.BOTTOM, R.id.ivMyndBarAttention, ConstraintSet.TOP, spacing);
            set.connect(R.id.ivMyndBarZone, ConstraintSet.BOTTOM, R.id.ivMyndBarMeditation, ConstraintSet.TOP, spacing);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            set.connect(R.id.ivMyndBarAttention, ConstraintSet.TOP, R.id.videoView, ConstraintSet.BOTTOM, spacing);
            set.connect(R.id.ivMyndBarMeditation, ConstraintSet.TOP, R.id.ivMyndBarAttention, ConstraintSet.BOTTOM, spacing);
            set.connect(R.id.ivMyndBarZone, ConstraintSet.TOP, R.id.ivMyndBarMeditation, ConstraintSet.BOTTOM, spacing);
        }

        set.applyTo(mRoot);
    }

    /**
     * Removing before posting keeps a single pending hide and restarts its full delay.
     */
    private void postponeControlsHide() {
        mHandler.removeCallbacks(OnControlsTimeout);
        mHandler.postDelayed(OnControlsTimeout, CONTROLS_HIDE_TIMEOUT);
    }

    private void showControls() {
        mControls.setVisibility(View.VISIBLE);

        postponeControlsHide();

        // Only state 0 starts a fade-in, and only state 3 cancels a fade-out; states 1 and 2 need
        // nothing more.
        switch (mControlsState) {
            case 0:
                mControlsState = 1;

                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setInterpolator(new LinearInterpolator());
                fadeIn.setDuration(CONTROLS_FADE_DURATION);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If hideControls cut the fade-in short and set state 0, this late
                        // callback must not mark the controls visible.
                        if (mControlsState != 1) return;

                        mControlsState = 2;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mControls.startAnimation(fadeIn);
                break;

            case 1: //fading in
                break;

            case 2: //fully visible
                break;

            case 3: //fading out
                // State becomes 2 before clearAnimation, so if the fade-out's end callback fires
                // it sees a state other than 3 and does not hide the controls.
                mControls.setAlpha(1.0f);
                mControls.setVisibility(View.VISIBLE);
                mControlsState = 2;
                mControls.clearAnimation();
                break;
        }
    }

    private void hideControls() {
        switch (mControlsState) {
            case 0:
                break;

            // A fade-in still running is dropped at once and the pending hide cancelled.
            case 1:
                mControlsState = 0;
                mControls.setVisibility(View.GONE);
                mHandler.removeCallbacks(OnControlsTimeout);
                mControls.clearAnimation();
                break;

            // Only fully visible controls fade out; the end callback hides them if no showControls
            // came in between.
            case 2:
                mControlsState = 3;

                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setInterpolator(new LinearInterpolator());
                fadeOut.setDuration(CONTROLS_FADE_DURATION);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mControlsState != 3) return;

                        mControls.setVisibility(View.GONE);
                        mControlsState = 0;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mControls.startAnimation(fadeOut);
                break;

            case 3:
                break;
        }
    }

    // Request audio focus for music-stream playback.
    boolean requestAudioFocus() {
        // Returns true only when granted; a failed or any other result gives false.
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "startMovie(): GRANTED audio focus");
            return true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "startMovie(): FAILED to gain audio focus");
            return false;
        }

        return false;
    }

    /**
     * Re-posts itself every 50 ms while a timer is set; the expiry check runs only while the
     * activity is in the foreground, a MediaPlayer exists and the video plays, and other runs just
     * poll again. With mMpyTimer at 17000, a position of 17020 expires the timer, clears it and
     * tells the player, while exactly 17000 does not yet.
     */
    private Runnable CheckMpyTimer = new Runnable() {
        @Override
        public void run() {
            if (!mActivityPaused && mMpyTimer != 0 && mMediaPlayer != null && mPlaying) {
                int position;
                try {
                    position = mLastKnownPosition = mMediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    position = mLastKnownPosition;
                }

                if (mMpyTimer < position) {
                    mMpyTimer = 0;
                    Log.d(TAG, "Timer expired");
                    App.mpyPlayerTimerExpired(mMpyPlayer);
                    return;
                }
            }

            if (mActivityDestroyed || mMpyTimer == 0) {
                Log.d(TAG, "STOPPING CheckMpyTimer");
            } else {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    private void playVideo(String videoUri) {
        // Returns at once if already playing, so repeated calls do not register the EEG sinks
        // twice.
        synchronized (this) {
            if (mPlaying) return;

            Log.d(TAG, String.format("playVideo %s", videoUri));

            requestAudioFocus();

            // A paused video with the same source just restarts from where it stopped; otherwise
            // the source is loaded and the completion listener replaced so the player hears of the
            // end.
            if (!mPaused || !mVideoUri.equals(videoUri)) {
                mVideoUri = videoUri;

                mVideoView.setVideoURI(Uri.parse(videoUri));
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "onCompletion");
                        App.mpyPlayerCompletion(mMpyPlayer);
                        finish();
                    }
                });
            }

            mVideoView.start();
            // The activity and the session receive EEG data only while video plays; pauseVideo
            // removes both.
            Eeg.register(this);
            Eeg.register(mSession);
            mSession.addEvent(new Session.EventLog(Session.EVENT_PLAY_VIDEO));
            mPlaying = true;
            mPaused = false;
            mBtnPlayPause.setImageResource(R.drawable.ic_pause);
        }
    }

    private void pauseVideo() {
        synchronized (this) {
            Log.d(TAG, "pauseVideo");

            mVideoView.pause();
            // Unregistering stops the meters and the session from taking data while paused.
            Eeg.unregister(mSession);
            Eeg.unregister(this);
            mPlaying = false;
            mPaused = true;
            mBtnPlayPause.setImageResource(R.drawable.ic_play_button);
            mSession.addEvent(new Session.EventLog(Session.EVENT_PAUSE_VIDEO));
        }
    }

    /**
     * The value is passed straight to seekTo, so it is a target position in milliseconds; a
     * playing video is paused for the seek and restarted in onSeekComplete.
     */
    private void seekVideo(int offset) {
        synchronized (this) {
            Log.d(TAG, String.format("seekVideo %d", offset));

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mSeeking = true;
            }

            if (mMediaPlayer != null) {
                // On API 26 and later SEEK_CLOSEST lands on the requested frame instead of the
                // nearest sync frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(offset, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo(offset);
                }
            } else {
                // Before preparation the VideoView takes the seek and applies it once ready.
                mVideoView.seekTo(offset);
            }
            mSession.addEvent(new Session.EventLogSeek(Session.EVENT_SEEK_VIDEO, offset));
        }
    }

    @Override
    public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma) {
        // Attention and meditation go to the player handle; the other bands are not used here.
        App.mpyPlayerAttentionData(mMpyPlayer, attention);
        App.mpyPlayerMeditationData(mMpyPlayer, meditation);

        // Drawable levels are animated over 950 ms; attention 60 and meditation 40 give 6000, 4000
        // and for the combined meter 50 * 100 = 5000, the mean of the two on the same scale.
        ObjectAnimator.ofInt(mMeters[0].getDrawable(), "level", 100 * attention).setDuration(950).start();
        ObjectAnimator.ofInt(mMeters[1].getDrawable(), "level", 100 * meditation).setDuration(950).start();
        ObjectAnimator.ofInt(mMeters[2].getDrawable(), "level", 50 * (meditation + attention)).setDuration(950).start();
    }

    /**
     * Required by the EEG sink interface; blink, raw and quality data are ignored.
     */
    @Override
    public void onBlink(int blinkStrength) {
    }

    @Override
    public void onEegRawData(int rawData) {
    }

    @Override
    public void onEegQuality(int quality) {
    }

    private void addTargetPoint(int score, int meter) {
        Log.d(TAG, "addTargetPoint(" + score + ", " + meter + ")");

        ImageView parent = mMeters[meter];
        ImageView needle;

        // Reuses the last pooled needle when one exists; a new one gets a generated id so
        // constraints can address it.
        if (mUnusedTargets.isEmpty()) {
            needle = new ImageView(this);
            needle.setImageResource(R.drawable.ic_needle);
            needle.setId(View.generateViewId());
        } else {
            needle = mUnusedTargets.get(mUnusedTargets.size() - 1);
            mUnusedTargets.remove(mUnusedTargets.size() - 1);
        }
        mTargets[meter].add(needle);
        mRoot.addView(needle);
        needle.setImageTintList(ColorStateList.valueOf(HomeFragment.DataSetColors[meter]));

        ConstraintSet set = new ConstraintSet();
        set.clone(mRoot);

        int needleId = needle.getId();
        int meterId = parent.getId();

        // Pinned to all four sides of its meter, so the biases alone place it inside the meter's
        // bounds.
        set.connect(needleId, ConstraintSet.TOP, meterId, ConstraintSet.TOP);
        set.connect(needleId, ConstraintSet.BOTTOM, meterId, ConstraintSet.BOTTOM);
        set.connect(needleId, ConstraintSet.LEFT, meterId, ConstraintSet.LEFT);
        set.connect(needleId, ConstraintSet.RIGHT, meterId, ConstraintSet.RIGHT);

        set.setVerticalBias(needleId, 0);
        // Vertical bias 0 sets it at the meter's top; a score of 75 gives a horizontal bias of
        // 0.75, three quarters across the free width.
        set.setHorizontalBias(needleId, score / 100f);

        set.applyTo(mRoot);
    }

    private void clearTargetPoints() {
        Log.d(TAG, "clearTargetPoints()");

        ConstraintSet set = new ConstraintSet();
        set.clone(mRoot);

        // Each needle leaves the layout and loses its constraints, then all move to the pool for
        // addTargetPoint.
        for (int i = 0; i < 3; i++) {
            for (ImageView iv : mTargets[i]) {
                mRoot.removeView(iv);
                set.clear(iv.getId());
            }
            mUnusedTargets.addAll(mTargets[i]);
            mTargets[i].clear();
        }

        set.applyTo(mRoot);
    }

    private void setMeterVisible(int meter, boolean visible) {
        Log.d(TAG, "setMeterVisible(" + meter + ", " + visible + ")");
        // Only records the flag; the meter changes on the next showMeters call.
        mMeterVisible[meter] = visible;
    }

    private void showMeters(boolean visible) {
        Log.d(TAG, "showMeters(" + visible + ")");

        for (int i = 0; i < 3; i++) {
            // A meter and its needles show only when both its own flag and the argument are true.
            int vis = (mMeterVisible[i] & visible) ? View.VISIBLE : View.GONE;
            mMeters[i].setVisibility(vis);
            for (ImageView iv : mTargets[i]) {
                iv.setVisibility(vis);
            }
        }
    }

    private long getCurrentVideoTime() {
        int position;
        try {
            // Returns 0 when no MediaPlayer exists or the video is not playing, and the last known
            // position if the query throws.
            if (mMediaPlayer != null && mPlaying) {
                position = mLastKnownPosition = mMediaPlayer.getCurrentPosition();
            } else {
                position = 0;
            }
        } catch (Exception e) {
            position = mLastKnownPosition;
        }

        Log.d(TAG, "getCurrentVideoTime() -> " + position);
        return position;
    }

    private void startTimer(long value, boolean addCurrentPos) {
        Log.d(TAG, "startTimer(" + value + ", " + addCurrentPos + ")");
        // With addCurrentPos the value is relative to the current position; otherwise it is
        // already an absolute position.
        if (addCurrentPos && mMediaPlayer != null && mPlaying) {
            int position;
            try {
                position = mMediaPlayer.getCurrentPosition();
                mLastKnownPosition = position;
            } catch (Exception e) {
                position = mLastKnownPosition;
            }
            value += position;
        }
        mMpyTimer = value;
        // Clears any pending run so only one polling chain runs after the restart.
        mHandler.removeCallbacks(CheckMpyTimer);
        mHandler.post(CheckMpyTimer);
    }

    private void stopTimer() {
        Log.d(TAG, "stopTimer()");
        // With the value 0 the next CheckMpyTimer run ends its chain.
        mMpyTimer = 0;
    }

    private View.OnTouchListener OnVideoClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_DOWN: hidden or fading-out controls are shown, visible or
            // fading-in ones hidden.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (mControlsState) {
                    case 0:
                        showControls();
                        break;

                    case 1:
                    case 2:
                        hideControls();
                        break;

                    case 3:
                        showControls();
                        break;
                }
            }
            // Returning true consumes the gesture so the view keeps getting its events.
            return true;
        }
    };

    private View.OnClickListener OnBackwardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button keeps the controls up for another full timeout and then passes the
            // action to the player handle.
            postponeControlsHide();
            App.mpyPlayerPrev(mMpyPlayer);
        }
    };

    private View.OnClickListener OnPlayPauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            postponeControlsHide();
            // mPlaying decides whether the press asks the player to pause or to unpause.
            if (mPlaying) {
                App.mpyPlayerPause(mMpyPlayer);
            } else {
                App.mpyPlayerUnpause(mMpyPlayer);
            }
        }
    };

    private View.OnClickListener OnForwardsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            postponeControlsHide();
            App.mpyPlayerNext(mMpyPlayer);
        }
    };

    private Runnable OnControlsTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs after CONTROLS_HIDE_TIMEOUT unless postponeControlsHide or hideControls removed
            // it first.
            hideControls();
        }
    };
}
