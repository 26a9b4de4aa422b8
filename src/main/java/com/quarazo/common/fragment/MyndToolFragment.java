/*
 * Plays one audio tool, chosen by id from the app's tool list or built from a picked audio URI,
 * and draws a live chart of attention, meditation and their average from incoming EEG readings.
 * onCreate prepares a muted MediaPlayer and polls until playback moves, then rewinds and unmutes
 * it and sets mAudioReady, which gates the play button and the seek bar. Play asks for audio
 * focus, starts the player, creates or resumes a Session and registers both the session and this
 * fragment as EEG sinks; pause or focus loss unregisters them. Each EEG callback copies the
 * session's newest log rows into the chart, and completion or detach saves the session.
 */
package com.quarazo.common.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.quarazo.common.App;
import com.quarazo.common.DroidUtils;
import com.quarazo.common.Eeg;
import com.quarazo.common.MyndTool;
import com.quarazo.common.R;
import com.quarazo.common.Session;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyndToolFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, Eeg.EegSink
{
    private static final String ARG_MYND_TOOL_ID = "mynd_tool_id";
    private static final String ARG_CUSTOM_AUDIO_URI = "custom_audio_uri";

    private static final String TAG = "MyndToolFragment";

    /**
     * Number of x positions in each chart series; updateChart fills them from the newest EEG log
     * rows, so the chart shows at most the last 61 readings.
     */
    private static final int NUM_DATA_POINTS = 61;

    // Mynd tool to play/describe
    private MyndTool mMyndTool;

    private MediaPlayer mMediaPlayer;
    /**
     * True between mediaPlayerStart and mediaPlayerPause; the progress loop and the play/pause
     * toggle both read it.
     */
    private boolean mPlaying;
    /**
     * Set once by the warm-up poll in onCreate; until then play clicks are ignored and the seek
     * bar is held at 0.
     */
    private boolean mAudioReady;

    // Current session
    private Session mSession;

    // Handle auto-update of progress
    private Handler mHandler = new Handler();
    /**
     * Copies the player position into the seek bar and time label, then reposts itself every 50 ms
     * while mPlaying is true; after a pause clears the flag, the next run updates once more and
     * stops the loop.
     */
    private Runnable mUpdateProgress = new Runnable()
    {
        public void run()
        {
            mSbProgress.setProgress(mMediaPlayer.getCurrentPosition());
            mTvTimeCurrent.setText(MyndTool.formatDurationPrecise(mMediaPlayer.getCurrentPosition()));
            if (mPlaying)
            {
                mHandler.postDelayed(this, 50);
            }
        }
    };

    // Track if we're lowering volume due to audio focus change
    private boolean mDucked;

    // Audio manager for focus management
    private AudioManager mAudioManager;

    // Views
    private ImageButton mBtnPlayPause;
    private SeekBar mSbProgress;
    private TextView mTvTimeCurrent;
    private LineChart mChart;

    /**
     * The id is later used as the index into App.getMyndTools in onCreate.
     */
    public static MyndToolFragment newInstance(int myndToolId)
    {
        MyndToolFragment fragment = new MyndToolFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MYND_TOOL_ID, myndToolId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The URI travels as a string; onCreate finds no tool-id key and takes the custom-audio
     * branch.
     */
    public static MyndToolFragment newInstance(Uri audioUri)
    {
        MyndToolFragment fragment = new MyndToolFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOM_AUDIO_URI, audioUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for lasting focus on the music stream; only a granted result returns true, so any other
     * result leaves playback unstarted.
     */
    boolean requestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "startMovie(): GRANTED audio focus");
            return true;
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "startMovie(): FAILED to gain audio focus");
        }
        return false;
    }

    /**
     * OnCreate :
     * Find mynd tool to play back using id passed in during creation, or build one from the custom audio uri.
     * Setup muted media player to prepare the audio.
     *
     * @param savedInstanceState saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_MYND_TOOL_ID))
            {
                // The stored id is used directly as a list index.
                mMyndTool = App.getMyndTools(getContext()).get(getArguments().getInt(ARG_MYND_TOOL_ID));
            }
            else
            {
                Uri audioUri = Uri.parse(getArguments().getString(ARG_CUSTOM_AUDIO_URI));
                mMyndTool = new MyndTool(audioUri, getContext());

                //  If audio has no sound track, pop back stack and make no player
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Reads the file's metadata to learn whether it carries an audio track before a
                // player is built.
                retriever.setDataSource(getContext(), audioUri);
                String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                try { retriever.release(); } catch (IOException ignored) { }

                // The constant comes first, so a null metadata value also counts as no audio;
                // returning here skips creating the player and the audio manager, leaving
                // mMediaPlayer null for the null checks elsewhere.
                if(!"yes".equals(hasAudio)) //no audio, quit
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return;
                }
            }

            // create prepares the player synchronously; volume 0 keeps the warm-up start below
            // silent.
            mMediaPlayer = MediaPlayer.create(getContext(), Uri.parse(mMyndTool.getAudioUri()));
            mMediaPlayer.setVolume(0, 0);

            // Poll until playback has actually started, then rewind, unmute and mark the audio as ready
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A position of 0 means playback has not advanced yet; check again every 150
                    // ms, the first check coming 50 ms after posting.
                    if (mMediaPlayer.getCurrentPosition() == 0)
                    {
                        mHandler.postDelayed(this, 150);
                    }
                    else
                    {
                        // Once the position moves, pause, rewind to the start and restore full
                        // volume so the first real play begins at 0 and is audible.
                        mMediaPlayer.pause();
                        mMediaPlayer.seekTo(0);
                        mMediaPlayer.setVolume(1,1);

                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion(MediaPlayer mp)
                            {
                                // Simulates a press of the play/pause button; with mPlaying still
                                // true this pauses, logs the pause and gives up focus, and
                                // saveSession then stores the finished session.
                                mBtnPlayPause.callOnClick();
                                saveSession();
                            }
                        });

                        // From here on the play button and seek bar respond.
                        mAudioReady = true;
                    }
                }
            }, 50);
            // The poll was posted first, but on the main thread's handler it runs only after
            // onCreate returns, by which time the player is started.
            mMediaPlayer.start();
        }

        //
        // Set up audio
        //
        mAudioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
    }

    /**
     * Stops EEG delivery to both the session and the chart before writing, then stores the session
     * and clears mSession so the next mediaPlayerStart builds a new one; mSession must be non-null
     * on entry.
     */
    public void saveSession()
    {
        Eeg.unregister(mSession);
        Eeg.unregister(this);
        mSession.save(getContext());
        App.addSession(getContext(), mSession);
        mSession = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Read by onAudioFocusChange, which ignores focus changes while the fragment is paused.
        mActivityPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mActivityPaused = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Leaving the screen stops and releases the audio, gives up the focus and saves the
        // session recorded so far, playing or paused.
        if (mMediaPlayer != null)
        {
            // stop is called only while playing; clearing the handler drops both the progress loop
            // and any pending warm-up poll so neither touches the released player.
            if (mPlaying)
                mMediaPlayer.stop();
            mPlaying = false;
            mHandler.removeCallbacksAndMessages(null);
            mMediaPlayer.release();
            mAudioManager.abandonAudioFocus(this);
        }
        if (mSession != null)
            saveSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_mynd_tool, container, false);

        View view = rootView.findViewById(R.id.incCard);
        // Fills the included card with the same layout logic used for list items.
        populateItem(view, mMyndTool);

        Picasso.get().load(mMyndTool.getImageUri()).noPlaceholder().noFade().into((ImageView) rootView.findViewById(R.id.ivToolAvatar));

        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(mMyndTool.getTitle());
        ((TextView) rootView.findViewById(R.id.tvType)).setText("("+mMyndTool.getType()+")");

        // Time current & end
        mTvTimeCurrent = rootView.findViewById(R.id.tvTimeCurrent);
        // The label starts at zero and is then driven by mUpdateProgress.
        mTvTimeCurrent.setText(MyndTool.formatDurationPrecise(0));
        ((TextView) rootView.findViewById(R.id.tvTimeTotal)).setText(mMyndTool.getDurationPrecise());

        // Play-Pause
        mBtnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        mBtnPlayPause.setOnClickListener(OnPlayPauseClick);

        // Progress
        mSbProgress = rootView.findViewById(R.id.sbProgress);
        mSbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Before the audio is ready, every change, by user or by code, is snapped back to
                // 0.
                if(!mAudioReady)
                {
                    mSbProgress.setProgress(0);
                    return;
                }

                // Only user drags seek the player; updates from mUpdateProgress arrive with
                // fromUser false, so they do not seek back into the player.
                if (fromUser && mMediaPlayer != null)
                {
                    mMediaPlayer.seekTo(progress);
                    if (mSession != null)
                    {
                        // Seeks are logged only once a session exists, that is after the first
                        // play.
                        mSession.addEvent(new Session.EventLogSeek(Session.EVENT_SEEK_AUDIO, progress));
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        DroidUtils.TintCompound((TextView) rootView.findViewById(R.id.tvLegendAttention), 0, getResources().getColor(R.color.attention));
        DroidUtils.TintCompound((TextView) rootView.findViewById(R.id.tvLegendMeditation), 0, getResources().getColor(R.color.meditation));
        DroidUtils.TintCompound((TextView) rootView.findViewById(R.id.tvLegendZone), 0, getResources().getColor(R.color.zone));

        //
        // Live Chart
        //

        mChart = rootView.findViewById(R.id.lineChart);

        // Each series is prefilled with 61 entries at x 0 to 60 holding a placeholder y of -1,
        // outside the 0 to 100 left axis range set below, until updateChart overwrites them.
        List<Entry> attentionEntries = new ArrayList<>();
        List<Entry> meditationEntries = new ArrayList<>();
        List<Entry> zoneEntries = new ArrayList<>();
        for (int i = 0; i < NUM_DATA_POINTS; ++i)
        {
            attentionEntries.add(new Entry(i, -1));
            meditationEntries.add(new Entry(i, -1));
            zoneEntries.add(new Entry(i, -1));
        }

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(new LineDataSet(attentionEntries, getString(R.string.attention)));
        dataSets.add(new LineDataSet(meditationEntries, getString(R.string.meditation)));
        dataSets.add(new LineDataSet(zoneEntries, getString(R.string.zone)));

        // Series order attention, meditation, zone sets the color index i and must match the
        // dataset indexes 0, 1 and 2 used in updateChart.
        for (int i = 0; i < dataSets.size(); ++i)
        {
            LineDataSet set = (LineDataSet) dataSets.get(i);

            set.setColor(HomeFragment.DataSetColors[i]);
            set.setCircleColor(HomeFragment.DataSetColors[i]);
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setDrawValues(false);
            set.setDrawCircles(false);
            set.setDrawCircleHole(false);

            set.setLineWidth(1.5f);
        }

        LineData lineData = new LineData(dataSets);

        mChart.setData(lineData);
        // The chart is display-only and takes no touch input.
        mChart.setTouchEnabled(false);

        mChart.setDrawBorders(false);
        mChart.getLegend().setEnabled(false);

        mChart.getAxisLeft().setTextColor(Color.WHITE);
        mChart.getAxisLeft().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
        mChart.getAxisLeft().setDrawGridLines(false);

        // Fixed 0 to 100 scale for all three series.
        mChart.getAxisLeft().setAxisMinimum(0);
        mChart.getAxisLeft().setAxisMaximum(100);

        mChart.getAxisLeft().setXOffset(20);
        mChart.getAxisLeft().setMaxWidth(40);
        mChart.getAxisLeft().setDrawAxisLine(false);
        mChart.getAxisLeft().setTextSize(9);

        mChart.getAxisRight().setEnabled(false);

        mChart.getXAxis().setTextColor(Color.WHITE);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
        mChart.getXAxis().setTextSize(9);
        mChart.getXAxis().setGridDashedLine(new DashPathEffect(new float[]{9, 2}, 0));
        mChart.getXAxis().setGridColor(0xFF55667A);
        mChart.getXAxis().setDrawAxisLine(false);
        mChart.getXAxis().setDrawLabels(false);

        mChart.setDescription(null);

        return rootView;
    }

    /**
     * Shows the whole description by lifting any line limit and ellipsis the layout may set.
     */
    public static void populateItem(View itemView, MyndTool item)
    {
        ((TextView) itemView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) itemView.findViewById(R.id.type)).setText(item.getType());
        ((TextView) itemView.findViewById(R.id.duration)).setText(item.getDurationShort());

        TextView description = itemView.findViewById(R.id.description);
        description.setText(item.getDescription());
        description.setMaxLines(Integer.MAX_VALUE);
        description.setEllipsize(null);

        Picasso.get().load(item.getImageUri()).noPlaceholder().noFade().into((ImageView) itemView.findViewById(R.id.imageView));
        ((ImageView) itemView.findViewById(R.id.imageView)).setColorFilter(0x80000000);  // 50% Black Tint
    }

    /**
     * Toggles on mPlaying; a start happens only when focus is granted, otherwise the button icon
     * stays unchanged. The completion listener also calls this.
     */
    private View.OnClickListener OnPlayPauseClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(!mAudioReady)
                return;

            if (mPlaying)
            {
                mediaPlayerPause();
                mBtnPlayPause.setImageResource(R.drawable.ic_play_button);
                // A pause by the user, or the end of the audio, gives the focus back
                mAudioManager.abandonAudioFocus(MyndToolFragment.this);
            }
            else if (requestAudioFocus())
            {
                mediaPlayerStart();
                mBtnPlayPause.setImageResource(R.drawable.ic_pause);
            }
        }
    };

    private void mediaPlayerStart()
    {
        if (mMediaPlayer == null)
        {
            return;
        }

        // The seek bar max is set to the duration in milliseconds so its progress shares units
        // with seekTo and getCurrentPosition.
        mMediaPlayer.start();
        mPlaying = true;

        mSbProgress.setMax(mMediaPlayer.getDuration());
        // Runs once right away, which also starts the 50 ms refresh loop.
        mUpdateProgress.run();

        if (mSession == null)
        {
            // A new session is keyed by the tool id, or by the audio URI string when the id is -1;
            // the first start logs no play event, later resumes log EVENT_PLAY_AUDIO.
            mSession = new Session(mMyndTool.getTitle(), mMyndTool.getType(), Calendar.getInstance().getTime(), Session.SESSION_MYND_TOOL, (mMyndTool.getId() != -1) ? Integer.toString(mMyndTool.getId()) : mMyndTool.getAudioUri());
        }
        else
        {
            mSession.addEvent(new Session.EventLog(Session.EVENT_PLAY_AUDIO));
        }

        // The session receives the readings and this fragment redraws the chart on each one.
        Eeg.register(mSession);
        Eeg.register(this);
    }

    private void mediaPlayerPause()
    {
        if (mMediaPlayer == null)
        {
            return;
        }

        mMediaPlayer.pause();
        mPlaying = false;

        // Needs a live session, since the pause event is logged unconditionally.
        mSession.addEvent(new Session.EventLog(Session.EVENT_PAUSE_AUDIO));
        Eeg.unregister(this);
        Eeg.unregister(mSession);
    }

    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean mActivityPaused;

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (mActivityPaused)
        {
            return;
        }

        if (mMediaPlayer == null)
        {
            return;
        }

        switch (focusChange)
        {
            // Regaining focus after a duck only restores volume; any other gain resumes playback;
            // both paths clear mDucked.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mDucked)
                {
                    // lower->higher
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                else
                {
                    // resume playback
                    mediaPlayerStart();
                    mBtnPlayPause.setImageResource(R.drawable.ic_pause);
                }
                mDucked = false;
                break;

            // Lost focus: pause playback
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss both pause and unregister EEG, leaving the session for
            // a later resume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mediaPlayerPause();
                mBtnPlayPause.setImageResource(R.drawable.ic_play_button);
                break;

            // Duck playback
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lower player volume
                mMediaPlayer.setVolume(0.2f, 0.2f);
                // Marks the volume drop so the next gain restores volume instead of restarting
                // playback.
                mDucked = true;
                break;
        }
    }

    /**
     * Walks back from the newest log row and the last chart entry together. With 100 rows and 61
     * entries, end is max(99 - 60, 0) = 39, so rows 99 down to 39 fill entries 60 down to 0; with
     * 10 rows, end is 0 and rows 9 to 0 fill entries 60 to 51, while entries 0 to 50 keep their
     * old values. The zone series is the average of the first two values.
     */
    private void updateChart()
    {
        if (mSession == null)
            return;

        List<int[]> eegLog = mSession.getEegLog();
        List<ILineDataSet> dataSets = mChart.getLineData().getDataSets();

        int currentLogElementIndex = eegLog.size() - 1;
        int currentDataSetIndex = dataSets.get(0).getEntryCount() - 1;
        int endLogElementIndex = Math.max(currentLogElementIndex - currentDataSetIndex, 0);

        while (currentLogElementIndex >= endLogElementIndex)
        {
            int eeg[] = eegLog.get(currentLogElementIndex);

            dataSets.get(0).getEntryForIndex(currentDataSetIndex).setY(eeg[0]);
            dataSets.get(1).getEntryForIndex(currentDataSetIndex).setY(eeg[1]);
            dataSets.get(2).getEntryForIndex(currentDataSetIndex).setY((eeg[0] + eeg[1]) / 2f);

            --currentLogElementIndex;
            --currentDataSetIndex;
        }

        mChart.invalidate();
    }


    /**
     * Blinks, raw samples and quality readings are not used by this screen.
     */
    @Override
    public void onBlink(int blinkStrength)
    {

    }

    @Override
    public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma)
    {
        // The arguments are ignored; the chart is redrawn from the session's log.
        updateChart();
    }

    @Override
    public void onEegRawData(int rawValue)
    {

    }

    @Override
    public void onEegQuality(int quality)
    {

    }
}
