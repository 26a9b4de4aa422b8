/*
 * Builds the home screen: user name, avatar and fatigue level, days since the last session, three
 * paged history charts (week, month, year) of attention and meditation, a horizontal list of past
 * sessions, and two live charts fed by EEG callbacks. The constructor reads chart history from a
 * per-user JSON file. Each onResume recomputes it from the session list and writes it back at most
 * once per fragment instance. onResume registers with Eeg and starts a handler loop that redraws
 * the raw chart every 20 ms; onPause unregisters and stops that loop. In every value array, -1
 * marks a slot with no data.
 */
package com.quarazo.common.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quarazo.common.App;
import com.quarazo.common.DroidUtils;
import com.quarazo.common.Eeg;
import com.quarazo.common.R;
import com.quarazo.common.Session;
import com.quarazo.common.User;
import com.quarazo.common.activity.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements Eeg.EegSink {
	/**
	 * Used only to build the session history fragment shown when a list item is tapped.
	 */
	private final MainActivity mMainActivity;

	/**
	 * The activity is passed as the context because the fragment is not attached yet and
	 * getContext() would return null here; field initialisers and the instance block have already
	 * filled every chart array with -1, so loadCharts only overwrites slots that are stored for
	 * the current period.
	 */
	public HomeFragment(MainActivity mainActivity, SparseArray<SessionHistoryImageLoader> imageLoaders) {
		loadCharts(mainActivity);
		mImageLoaders = imageLoaders;
		mMainActivity = mainActivity;
	}

	private static Date getMonday() {
		Calendar c = Calendar.getInstance();
		// Weeks run Monday to Sunday whatever the locale, so a Sunday belongs to the week before.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		// Reading a field forces the calendar to compute all its fields first, so the day-of-week
		// set on the next line lands inside the current Monday-first week instead of combining
		// with stale fields.
		c.get(Calendar.WEEK_OF_YEAR);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private ImageView mIvAvatar;
	private TextView mTvUsername, mTvUsername2;
	private Button mBtnLevel;
	private TextView mTvLastSession;
	private TextView mTvRecommendedApps;
	private RecyclerView mSessionHistory;
	private SessionHistoryRecyclerAdapter mSessionHistoryAdapter;
	private SparseArray<SessionHistoryImageLoader> mImageLoaders;
	/**
	 * Indexed by pager position (0 week, 1 month, 2 year); a slot stays null until its page is
	 * instantiated, and updateCharts skips null slots.
	 */
	private LineChart[] mCharts = new LineChart[3];
	private LineChart mLcLive, mLcLiveRaw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Index 0 is Monday, matching the weekDay index computed in updateChartData and the type 0
		// axis formatter.
		Weekdays = new String[] {
				getString(R.string.mon), getString(R.string.tue), getString(R.string.wed),
				getString(R.string.thu), getString(R.string.fri), getString(R.string.sat),
				getString(R.string.sun)
		};
		
		// Index 0 is January, matching Calendar.MONTH, which indexes the year arrays and the type
		// 2 axis formatter.
		Months = new String[] {
				getString(R.string.jan), getString(R.string.feb), getString(R.string.mar),
				getString(R.string.apr), getString(R.string.may), getString(R.string.jun),
				getString(R.string.jul), getString(R.string.aug), getString(R.string.sep),
				getString(R.string.oct), getString(R.string.nov), getString(R.string.dec),
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		mIvAvatar = view.findViewById(R.id.ivAvatar);
		mTvUsername = view.findViewById(R.id.tvUserName);
		mTvUsername2 = view.findViewById(R.id.tvUserName2);
		mBtnLevel = view.findViewById(R.id.btnLevel);
		mTvLastSession = view.findViewById(R.id.tvLastSession);
		mTvRecommendedApps = view.findViewById(R.id.tvRecommendedApps);

		mTvRecommendedApps.setText(getString(R.string.recommended_apps, 3));

		DroidUtils.TintCompound(mTvLastSession, 0, 0xFFA2C3E2);
		DroidUtils.TintCompound(mTvRecommendedApps, 0, 0xFFA2C3E2);

		// Set up history ViewPager
		ViewPager viewPager = view.findViewById(R.id.viewPager);
		// The adapter creates the three history pages and registers each chart in mCharts as it is
		// built.
		PagerAdapter viewPagerAdapter = new ChartViewPagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);

		TabLayout tabLayout = view.findViewById(R.id.tabDots);
		tabLayout.setupWithViewPager(viewPager);

		// Set up session history RecyclerView
		mSessionHistory = view.findViewById(R.id.rvSessionHistory);
		mSessionHistory.setHasFixedSize(true);
		mSessionHistoryAdapter = new SessionHistoryRecyclerAdapter(getActivity(), App.getSessions(getActivity()), mImageLoaders, R.layout.item_session);
		mSessionHistory.setAdapter(mSessionHistoryAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		mSessionHistory.setLayoutManager(layoutManager);
		mSessionHistory.setItemAnimator(new DefaultItemAnimator());
		mSessionHistoryAdapter.setOnItemClickListener(new SessionHistoryRecyclerAdapter.OnRecyclerViewItemClickListener<Session>() {
			@Override
			public void onItemClick(View view, Session session) {
				// Swaps the fragment container's content for that session's history and adds it to
				// the back stack, so Back returns to this screen.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.frameLayout, mMainActivity.createSessionHistoryFragment(session.getId()))
						.addToBackStack(null)
						.commit();
			}
		});

		mLcLive = view.findViewById(R.id.lcLive);
		mLcLiveRaw = view.findViewById(R.id.lcLiveRaw);

		// Prepare the chart look
		setupChart(mLcLive, 3);
		// Type 3 matches no case in the setupChart switch, so only the shared styling applies; the
		// axes are then hidden to leave a bare live trace.
		mLcLive.getXAxis().setEnabled(false);
		mLcLive.getAxisLeft().setEnabled(false);
		mLcLive.getAxisRight().setEnabled(false);
		mLcLive.setMinOffset(0.0f);

		mLcLiveRaw.setTouchEnabled(false);
		mLcLiveRaw.getXAxis().setEnabled(false);
		mLcLiveRaw.getAxisLeft().setEnabled(false);
		// A fixed vertical range stops the raw trace from rescaling on every redraw.
		mLcLiveRaw.getAxisLeft().setAxisMinimum(-2060);
		mLcLiveRaw.getAxisLeft().setAxisMaximum(2060);
		mLcLiveRaw.getAxisRight().setEnabled(false);
		mLcLiveRaw.getLegend().setEnabled(false);
		mLcLiveRaw.setDescription(null);
		mLcLiveRaw.setMinOffset(0.0f);

		// Both live charts get an empty data object so they have data before the first EEG
		// callback arrives.
		mLcLive.setData(new LineData());
		mLcLiveRaw.setData(new LineData());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Sizes the avatar once the layout has real widths: 30% of its parent's width
				// minus 12 px, square; for example a 1000 px parent gives 288 × 288. The listener
				// removes itself, so this runs on the first layout change only.
				int parentWidth = ((View)mIvAvatar.getParent()).getWidth();
				int height = (int)(0.3 * parentWidth) - 12;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(height, height);
				mIvAvatar.setLayoutParams(layoutParams);
				getView().removeOnLayoutChangeListener(this);

				// The avatar loads only after it has its final size.
				User.Instance.loadAvatar(getContext(), mIvAvatar);
			}
		});
		User.Instance.load(getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is redrawn so sessions recorded since the fragment was last shown appear.
		if (mSessionHistoryAdapter != null)
			mSessionHistoryAdapter.notifyDataSetChanged();

		mTvUsername.setText(User.Instance.getName());
		// The fatigue value becomes the level of the button's left drawable, choosing which image
		// a level-aware drawable shows.
		mBtnLevel.getCompoundDrawables()[0].setLevel(User.Instance.MentalFatigue);
		mBtnLevel.setText(Html.fromHtml(getString(R.string.btn_level_text, User.Instance.MentalFatigue, User.Instance.MyndLevel)));

		List<Session> sessions = App.getSessions(getContext());
		if (!sessions.isEmpty()) {
			// The first session is treated as the newest, as updateChartData also assumes.
			long diff = new Date().getTime() - sessions.get(0).getDate().getTime();
			float msInDay = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
			// Elapsed time is rounded to whole days, so 36 hours gives 1.5 and shows as 2.
			int days = sessions.isEmpty() ? 0 : Math.round(diff / msInDay);
			mTvLastSession.setText(getString(R.string.last_session, days));
		}

		// History arrays are rebuilt from the session list on each resume, then any instantiated
		// charts are refreshed.
		updateCharts();
		User.Instance.loadAvatar(getContext(), mIvAvatar);
		mTvUsername2.setText(User.Instance.getName());

		// A 22 dp avatar inside a 24 dp bubble leaves a 1 dp ring on each side; at density 2 these
		// are 44 px and 48 px with a 2 px margin.
		final int avatarSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
		final int bubbleSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

		// Failure and placeholder both go through the same bubble drawing as a loaded bitmap, so
		// the name always gets a round icon when any drawable is available.
		Target avatarBubble = new Target() {
			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) { onPrepareLoad(errorDrawable); }

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				// With no placeholder nothing is drawn, and any earlier icon stays.
				if (placeHolderDrawable == null)
					return;

				// Try to draw the avatar in a bubble
				Bitmap placeHolder = DroidUtils.drawableToBitmap(placeHolderDrawable, avatarSize, avatarSize);
				onBitmapLoaded(placeHolder, null);
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				try {
					RoundedBitmapDrawable roundedBmp = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
					roundedBmp.setCircular(true);

					Bitmap output = Bitmap.createBitmap(bubbleSize, bubbleSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);
					roundedBmp.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

					final Paint paint = new Paint();
					paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
					paint.setAntiAlias(true);
					float rad = bubbleSize / 2.0f;
					// An accent-coloured disc fills the whole bubble, and the circular avatar is
					// then drawn inset by the margin on top of it.
					canvas.drawCircle(rad, rad, rad, paint);

					// Draw the image in the center
					int margin = (bubbleSize - avatarSize) / 2;
					roundedBmp.setBounds(margin, margin, avatarSize + margin, avatarSize + margin);
					roundedBmp.draw(canvas);

					mTvUsername2.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), output), null, null, null);
				}
				catch (IllegalStateException e) {
					// Ignored; the fragment may no longer be attached
				}
			}
		};

		// Keep a reference to the target so it is not collected while loading
		mTvUsername2.setTag(avatarBubble);
		User.Instance.loadAvatar(getContext(), avatarSize, avatarSize, avatarBubble);

		// Registration here is paired with unregistration in onPause, so EEG callbacks only arrive
		// while the fragment is resumed.
		Eeg.register(this);
		mFragmentShown = true;
		// This runnable reposts itself every RAW_UPDATE_INTERVAL_MS and ends on the first run
		// after onPause clears mFragmentShown.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mFragmentShown)
					return;

				// Copy the visible window of raw values
				List<Entry> chartLiveValues = new ArrayList<>(mLiveValuesRaw.length - RAW_UPDATE_INTERVAL_NUM_VALUES);
				// Plots 450 slots starting at mLiveValuesRawStart; for example start 10 covers
				// indices 10 to 459, relabelled x = 0 to 449, which ends one slot before the index
				// 450 + start that onEegRawData writes next.
				for (int i = mLiveValuesRawStart, x = 0, len = mLiveValuesRaw.length - RAW_UPDATE_INTERVAL_NUM_VALUES + mLiveValuesRawStart; i < len; i++, x++)
					chartLiveValues.add(new Entry(x, mLiveValuesRaw[i]));

				LineDataSet rawDataSet = new LineDataSet(chartLiveValues, getString(R.string.raw));
				rawDataSet.setColor(Color.WHITE);
				rawDataSet.setCircleColor(Color.WHITE);
				rawDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				rawDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);  // Curved lines
				rawDataSet.setDrawValues(false);
				rawDataSet.setDrawCircles(false);
				rawDataSet.setDrawCircleHole(false);
				rawDataSet.setLineWidth(1.5f);

				List<ILineDataSet> chartData = new ArrayList<>();
				chartData.add(rawDataSet);

				LineData ld = new LineData(chartData);
				XAxis x = mLcLiveRaw.getXAxis();
				x.setAxisMinimum(0.0f);
				// The x range is pinned to the 450-point window so the trace does not shift as
				// values change.
				x.setAxisMaximum(mLiveValuesRaw.length - RAW_UPDATE_INTERVAL_NUM_VALUES - 1);
				mLcLiveRaw.setData(ld);
				mLcLiveRaw.invalidate();

				mHandler.postDelayed(this, RAW_UPDATE_INTERVAL_MS);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag stops the raw redraw loop the next time it runs.
		Eeg.unregister(this);
		mFragmentShown = false;
	}

	/**
	 * Gives a history chart its shared look: white labels, a fixed 0 to 100 left axis, and a
	 * dashed vertical grid. Type 0 labels x with weekday names and type 2 with month names; types
	 * 1 and 3 keep numeric labels.
	 */
	protected void setupChart(LineChart chart, int type) {
		chart.setTouchEnabled(false);
		chart.setDrawBorders(false);
		chart.getLegend().setEnabled(false);
		chart.getAxisLeft().setTextColor(Color.WHITE);
		chart.getAxisLeft().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
		chart.getAxisLeft().setDrawGridLines(false);
		chart.getAxisLeft().setAxisMinimum(0.0f);
		chart.getAxisLeft().setAxisMaximum(100.0f);
		chart.getAxisLeft().setXOffset(20.0f);
		chart.getAxisLeft().setMaxWidth(40.0f);
		chart.getAxisLeft().setDrawAxisLine(false);
		chart.getAxisLeft().setTextSize(9f);
		chart.getAxisRight().setEnabled(false);
		chart.getXAxis().setTextColor(Color.WHITE);
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.getXAxis().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
		chart.getXAxis().setTextSize(9f);
		chart.getXAxis().setGridDashedLine(new DashPathEffect(new float[] {9.0f, 2.0f}, 0.0f));
		chart.getXAxis().setGridColor(0xFF55667A);
		chart.getXAxis().setDrawAxisLine(false);
		chart.setDescription(null);

		switch (type) {
		case 0:
			chart.getXAxis().setValueFormatter(new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					// The week axis runs from 0 to 6, so each label value indexes Weekdays
					// directly.
					return Weekdays[(int)value];
				}
			});
			break;
		case 2:
			// Forcing 12 labels puts one at each month index 0 to 11.
			chart.getXAxis().setLabelCount(12, true);
			chart.getXAxis().setValueFormatter(new ValueFormatter() {
				@Override
				public String getAxisLabel(float value, AxisBase axis) {
					return Months[(int)value];
				}
			});
			break;
		}
	}

	/**
	 * Formats and parses the weekMonday key in the history file, so a stored week matches only if
	 * its Monday is the same day.
	 */
	private static final DateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Indexed by data set order in updateChart: attention, meditation, then zone.
	 */
	public static final int[] DataSetColors = { 0xFFFF7D29, 0xFF1C95FD, 0xFF27E7DC };  // Attention, Meditation, Zone
	/**
	 * Indexed by pager position, matching the chart types.
	 */
	private static final int[] ChartHeadings = { R.string.this_week, R.string.this_month, R.string.this_year };
	private String[] Weekdays, Months;
	private Handler mHandler = new Handler();
	/**
	 * mChartsSaved limits saveCharts to the first updateCharts call of each fragment instance.
	 */
	private boolean mFragmentShown, mChartsSaved;
	/**
	 * The period the history arrays belong to, fixed at construction; loadCharts keeps stored
	 * values only when they match it.
	 */
	Date mWeekMonday;
	int mMonth, mYear;
	/**
	 * Indexed by chart type. When true, empty slots before the first value stay unplotted; when
	 * false, updateChart zero-fills from slot 0. The live chart (index 3) is always true.
	 */
	boolean[] mIsFirst = { true, true, true, true };   // Whether the oldest session lies within each chart's period
	int[] mWeekValuesAttention = new int[7];
	int[] mWeekValuesMeditation = new int[7];
	/**
	 * Slot i is day i + 1 of the month.
	 */
	int[] mMonthValuesAttention = new int[31];   // Max days in a month
	int[] mMonthValuesMeditation = new int[31];
	int[] mYearValuesAttention = new int[12];
	int[] mYearValuesMeditation = new int[12];
	/**
	 * A rolling window of 60 live readings, newest at the end.
	 */
	int[] mLiveValuesAttention = new int[60];
	int[] mLiveValuesMeditation = new int[60];
	public static final int RAW_UPDATE_INTERVAL_MS = 20;		// Redraw interval of the raw chart
	public static final int RAW_UPDATE_INTERVAL_NUM_VALUES = 50;
	/**
	 * The last 50 slots are the write area for incoming raw samples; the 450 slots before the
	 * write position are what the raw chart plots.
	 */
	int[] mLiveValuesRaw = new int[500];
	int mLiveValuesRawStart;
	/**
	 * Indexed by chart type, then 0 for attention and 1 for meditation; it holds the same array
	 * objects as the fields above, so writes through either are shared.
	 */
	int[][][] mChartsData = new int[][][] {
		{ mWeekValuesAttention, mWeekValuesMeditation },
		{ mMonthValuesAttention, mMonthValuesMeditation },
		{ mYearValuesAttention, mYearValuesMeditation },
		{ mLiveValuesAttention, mLiveValuesMeditation },
	};

	{
		// Runs before the constructor body, so every slot starts at -1 until loaded or computed.
		for (int[][] chartsData : mChartsData)
			for (int[] chartData : chartsData)
				Arrays.fill(chartData, -1);
	}

	// #region Load/save

	private void loadCharts(Context context) {
		// First initialisation
		Calendar cal = Calendar.getInstance();
		// The current period is fixed first, because each stored section is kept only if it
		// belongs to that period.
		mWeekMonday = getMonday();
		mMonth = cal.get(Calendar.MONTH);
		mYear = cal.get(Calendar.YEAR);

		// Load them
		StringBuilder stringBuilder = new StringBuilder();
		// Any read failure leaves the builder empty; parsing an empty string then throws
		// JSONException, which is caught, and every array keeps its -1 values.
		try (FileInputStream fis = context.openFileInput(User.Instance.Id + "_chart_history.json")) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
				String line;
				while ((line = reader.readLine()) != null)
					stringBuilder.append(line).append("\n");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Parse the JSON
		try {
			JSONObject jsonObject = new JSONObject(stringBuilder.toString());
			try {
				if (jsonObject.has("weekValuesAttention") && jsonObject.has("weekValuesMeditation") && jsonObject.has("weekMonday")) {
					Date weekMonday = DateFormat.parse(jsonObject.getString("weekMonday"));
					// Stored week values are dropped unless they belong to this week's Monday.
					if (mWeekMonday.equals(weekMonday)) {
						// Load the two arrays from the JSON array
						JSONArray weekValuesAttention = jsonObject.getJSONArray("weekValuesAttention");
						JSONArray weekValuesMeditation = jsonObject.getJSONArray("weekValuesMeditation");
						for (int i = 0; i < 7; i++) {
							mWeekValuesAttention[i] = weekValuesAttention.getInt(i);
							mWeekValuesMeditation[i] = weekValuesMeditation.getInt(i);
						}
					}
				}

				// Month values need both month and year to match; for example a stored month 4 is
				// ignored when the current month is 5.
				if (jsonObject.has("monthValuesAttention") && jsonObject.has("monthValuesMeditation") && jsonObject.has("month") && jsonObject.getInt("month") == mMonth
						&& jsonObject.has("year") && jsonObject.getInt("year") == mYear) {
					// Load the two arrays from the JSON array
					JSONArray monthValuesAttention = jsonObject.getJSONArray("monthValuesAttention");
					JSONArray monthValuesMeditation = jsonObject.getJSONArray("monthValuesMeditation");
					// A stored array shorter than 31 makes getInt throw JSONException; the outer
					// catch then skips the year section, but slots already copied stay.
					for (int i = 0; i < 31; i++) {
						mMonthValuesAttention[i] = monthValuesAttention.getInt(i);
						mMonthValuesMeditation[i] = monthValuesMeditation.getInt(i);
					}
				}

				if (jsonObject.has("yearValuesAttention") && jsonObject.has("yearValuesMeditation") && jsonObject.has("year") && jsonObject.getInt("year") == mYear) {
					// Load the two arrays from the JSON array
					JSONArray yearValuesAttention = jsonObject.getJSONArray("yearValuesAttention");
					JSONArray yearValuesMeditation = jsonObject.getJSONArray("yearValuesMeditation");
					for (int i = 0; i < 12; i++) {
						mYearValuesAttention[i] = yearValuesAttention.getInt(i);
						mYearValuesMeditation[i] = yearValuesMeditation.getInt(i);
					}
				}
			}
			catch (ParseException e) { e.printStackTrace(); }
		}
		catch (JSONException e) { e.printStackTrace(); }
	}

	/**
	 * Writes all three periods with their keys to the per-user file; MODE_PRIVATE replaces any
	 * earlier content. It needs the fragment attached, since it uses getContext().
	 */
	private void saveCharts() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("weekValuesAttention", new JSONArray(mWeekValuesAttention));
			jsonObject.put("weekValuesMeditation", new JSONArray(mWeekValuesMeditation));
			jsonObject.put("weekMonday", DateFormat.format(mWeekMonday));

			jsonObject.put("monthValuesAttention", new JSONArray(mMonthValuesAttention));
			jsonObject.put("monthValuesMeditation", new JSONArray(mMonthValuesMeditation));
			jsonObject.put("month", mMonth);

			jsonObject.put("yearValuesAttention", new JSONArray(mYearValuesAttention));
			jsonObject.put("yearValuesMeditation", new JSONArray(mYearValuesMeditation));
			jsonObject.put("year", mYear);

			String json = jsonObject.toString();
			String fileName = User.Instance.Id + "_chart_history.json";
			try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getContext().openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				outputStreamWriter.write(json);
			}
		}
		catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the session walk leaves a day or month, with sums of per-entry values and the
	 * number of log entries summed.
	 */
	private interface IFinishAverage { void Run(long attentionSum, long meditationSum, int count); }

	/**
	 * Walks sessions from newest to oldest, filling day slots backwards from today and month slots
	 * backwards from this month. It stops each walk at the period start or at a slot that already
	 * has a value. A Date set to 0 marks a finished walk.
	 */
	private void updateChartData() {
		// Get the current day
		Calendar cal0 = Calendar.getInstance();
		cal0.set(Calendar.HOUR_OF_DAY, 0);
		cal0.set(Calendar.MINUTE, 0);
		cal0.set(Calendar.SECOND, 0);
		cal0.set(Calendar.MILLISECOND, 0);
		Date dateDayStart = cal0.getTime();

		// Get the monday date of this week
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(mWeekMonday);
		Date dateWeekStart = cal1.getTime();

		// Get the first of this month
		Calendar cal2 = (Calendar)cal0.clone();
		cal2.set(Calendar.DAY_OF_MONTH, 1);
		Date dateMonthStart = cal2.getTime();

		// One instance serves the whole walk, so weekDone and monthDone persist across calls, and
		// cal0 moves back one day on each call.
		IFinishAverage daysAverage = new IFinishAverage() {
			boolean weekDone, monthDone;
			@Override
			public void Run(long totalAttention, long totalMeditation, int count) {
				// Average the sums
				int avgAttention = count == 0 ? -1 : (int)(totalAttention / count);
				int avgMeditation = count == 0 ? -1 : (int)(totalMeditation / count);

				// Set the values in the current day of week and month
				int weekDay = (cal0.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
				int monthDay = cal0.get(Calendar.DAY_OF_MONTH) - 1;
				if (!weekDone) {
					mWeekValuesAttention[weekDay] = avgAttention;
					mWeekValuesMeditation[weekDay] = avgMeditation;
				}
				if (!monthDone) {
					mMonthValuesAttention[monthDay] = avgAttention;
					mMonthValuesMeditation[monthDay] = avgMeditation;
				}

				// Done at the start of the period or once the previous day already has a value
				if (weekDay == 0) weekDone = true;
				else if (mWeekValuesAttention[weekDay - 1] >= 0) weekDone = true;
				if (monthDay == 0) monthDone = true;
				else if (mMonthValuesAttention[monthDay - 1] >= 0) monthDone = true;

				if (weekDone && monthDone)
					dateDayStart.setTime(0);
				else {
					// Decrement the counter
					cal0.add(Calendar.DAY_OF_YEAR, -1);
					dateDayStart.setTime(cal0.getTime().getTime());
				}
			}
		};

		// Mirrors daysAverage for months: flushes into the current month's slot of the year
		// arrays, then moves cal2 back one month or ends the walk at January or at a month that
		// already has a value.
		IFinishAverage monthsAverage = new IFinishAverage() {
			@Override
			public void Run(long totalAttention, long totalMeditation, int count) {
				// Average the sums
				int avgAttention = count == 0 ? -1 : (int)(totalAttention / count);
				int avgMeditation = count == 0 ? -1 : (int)(totalMeditation / count);

				// Get this month
				int month = cal2.get(Calendar.MONTH);
				mYearValuesAttention[month] = avgAttention;
				mYearValuesMeditation[month] = avgMeditation;

				boolean yearDone;
				if (month == 0) yearDone = true;
				else if (mYearValuesAttention[month - 1] >= 0) yearDone = true;
				else yearDone = false;

				if (yearDone)
					dateMonthStart.setTime(0);
				else {
					// Decrement the counter
					cal2.add(Calendar.MONTH, -1);
					dateMonthStart.setTime(cal2.getTime().getTime());
				}
			}
		};

		// Iterate over all sessions, from most recent to oldest, summing log data until the
		// day and month have passed, to then set the values for that day and month
		List<Session> sessions = App.getSessions(getContext());
		if (sessions.isEmpty())
			return;

		long totalDayAttention = 0, totalDayMeditation = 0, totalMonthAttention = 0, totalMonthMeditation = 0;
		int countDays = 0, countMonths = 0;
		for (Session session : sessions) {
			// Check if day elapsed
			while (session.getDate().getTime() < dateDayStart.getTime() && dateDayStart.getTime() != 0) {
				daysAverage.Run(totalDayAttention, totalDayMeditation, countDays);
				totalDayAttention = totalDayMeditation = countDays = 0;
			}

			// Check if month elapsed
			while (session.getDate().getTime() < dateMonthStart.getTime() && dateMonthStart.getTime() != 0) {
				monthsAverage.Run(totalMonthAttention, totalMonthMeditation, countMonths);
				totalMonthAttention = totalMonthMeditation = countMonths = 0;
			}

			// Sum the log data for this session
			long totalAttention = 0, totalMeditation = 0;
			// Counts are log entries, not sessions, so a day's average weights each session by the
			// length of its log.
			for (int[] stats : session.getEegLog())
				totalAttention += stats[0];
			for (int[] stats : session.getEegLog())
				totalMeditation += stats[1];

			if (dateDayStart.getTime() != 0) {
				totalDayAttention += totalAttention;
				totalDayMeditation += totalMeditation;
				countDays += session.getEegLog().size();
			}

			// Add day data to month sum now
			if (dateMonthStart.getTime() != 0) {
				totalMonthAttention += totalAttention;
				totalMonthMeditation += totalMeditation;
				countMonths += session.getEegLog().size();
			}
			else if (dateDayStart.getTime() == 0)
				break;
		}

		// Flushes the day or month holding the oldest session processed, which no later session
		// would trigger.
		if (dateDayStart.getTime() != 0)
			daysAverage.Run(totalDayAttention, totalDayMeditation, countDays);

		if (dateMonthStart.getTime() != 0)
			monthsAverage.Run(totalMonthAttention, totalMonthMeditation, countMonths);

		// Date of the oldest session
		long lastSessionDate = sessions.get(sessions.size() - 1).getDate().getTime();

		Calendar cal3 = Calendar.getInstance();
		cal3.set(Calendar.DAY_OF_MONTH, 1);
		cal3.set(Calendar.HOUR_OF_DAY, 0);
		cal3.set(Calendar.MINUTE, 0);
		cal3.set(Calendar.SECOND, 0);
		cal3.set(Calendar.MILLISECOND, 0);
		// Despite its name, this is the first day of the current month at midnight; cal4 below is
		// January 1 of the current year.
		Date dateMonthEnd = cal3.getTime();

		Calendar cal4 = (Calendar)cal3.clone();
		cal4.set(Calendar.MONTH, Calendar.JANUARY);
		Date dateYearEnd = cal4.getTime();

		// Whether the oldest session lies within this week, month and year
		mIsFirst = new boolean[] {
			lastSessionDate >= dateWeekStart.getTime(),
			lastSessionDate >= dateMonthEnd.getTime(),
			lastSessionDate >= dateYearEnd.getTime(),
			true
		};
	}

	/**
	 * Recomputes, saves once, then refreshes only pages already instantiated.
	 */
	private void updateCharts() {
		updateChartData();
		if (!mChartsSaved) {
			saveCharts();
			mChartsSaved = true;
		}
		for (int i = 0; i < mCharts.length; i++) {
			LineChart chart = mCharts[i];
			if (chart != null)
				updateChart(chart, i);
		}
	}

	private void updateChart(LineChart chart, final int type) {
		final List<Entry> chartAttentionValues = new ArrayList<>();
		final List<Entry> chartMeditationValues = new ArrayList<>();
		final List<Entry> chartZoneValues = new ArrayList<>();
		int[][] chartData = mChartsData[type];

		// Range of the values to plot; empty if there are no values
		int firstVal = -1, lastVal = mIsFirst[type] ? chartData[0].length : 0;
		if (mIsFirst[type])
			for (int i = 0; i < chartData[0].length; i++)
				if (chartData[0][i] != -1) { lastVal = i; break; }
		for (int i = chartData[0].length - 1; i >= 0; i--)
			if (chartData[0][i] != -1) { firstVal = i; break; }

		// Middle; fill with 0 if null (ex. last week on empty day inbetween two sessions, or the
		// period's first day when older sessions exist)
		for (int i = lastVal; i <= firstVal; i++)
			for (int eegType = 0; eegType < 2; eegType++)
				if (chartData[eegType][i] == -1)
					chartData[eegType][i] = 0;

		// Fill in data
		for (int i = lastVal; i <= firstVal; i++) {
			// Month slots are shifted to day numbers 1 to 31 to match that chart's axis.
			int j = type == 1 ? i + 1 : i;
			chartAttentionValues.add(new Entry(j, chartData[0][i]));
			chartMeditationValues.add(new Entry(j, chartData[1][i]));
			// Zone is the mean of the two values; 40 and 55 give 47.5.
			chartZoneValues.add(new Entry(j, (chartData[0][i] + chartData[1][i]) / 2.0f));
		}

		List<ILineDataSet> chartData2 = new ArrayList<>();
		chartData2.add(new LineDataSet(chartAttentionValues, getString(R.string.attention)));
		chartData2.add(new LineDataSet(chartMeditationValues, getString(R.string.meditation)));
		chartData2.add(new LineDataSet(chartZoneValues, getString(R.string.zone)));

		for (int i = 0; i < chartData2.size(); i++) {
			LineDataSet dataSet = (LineDataSet)chartData2.get(i);
			dataSet.setColor(DataSetColors[i]);
			dataSet.setCircleColor(DataSetColors[i]);
			dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);  // Curved lines
			dataSet.setDrawValues(false);
			// A single point draws no line, so it gets markers instead.
			dataSet.setDrawCircles(lastVal == firstVal);
			dataSet.setDrawCircleHole(false);
			dataSet.setLineWidth(1.5f);
		}

		LineData ld = new LineData(chartData2);
		XAxis x = chart.getXAxis();
		x.setAxisMinimum(type == 1 ? 1 : 0);
		// The month axis ends at the current month's length; the others end at their last index:
		// 6, 11 or 59.
		x.setAxisMaximum(type == 1 ? Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) : chartData[0].length - 1);
		chart.setData(ld);
	}

	// #endregion

	// #region EegSink implementation

	@Override
	public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma) {
		// Shift the values left
		for (int i = 1; i < mLiveValuesAttention.length; i++) {
			// Shifts the 60-slot live window left by one, appends the new readings at the end and
			// redraws at once; leading -1 slots stay hidden because mIsFirst[3] is true.
			mLiveValuesAttention[i - 1] = mLiveValuesAttention[i];
			mLiveValuesMeditation[i - 1] = mLiveValuesMeditation[i];
		}

		// Append the values
		mLiveValuesAttention[mLiveValuesAttention.length - 1] = attention;
		mLiveValuesMeditation[mLiveValuesMeditation.length - 1] = meditation;

		// Update
		if (mLcLive != null) {
			updateChart(mLcLive, 3);
			mLcLive.invalidate();
		}
	}

	@Override
	public void onBlink(int strength) {
	}

	/**
	 * Writes each sample at index 450 + start. When start reaches 50, slots 50 to 499 are copied
	 * down to 0 to 449 and writing restarts at 450, so the array never overflows and the plotted
	 * window slides by one slot per sample.
	 */
	@Override
	public void onEegRawData(int rawValue) {
		if (++mLiveValuesRawStart == RAW_UPDATE_INTERVAL_NUM_VALUES) {
			// Copy the most recent values to the front
			System.arraycopy(mLiveValuesRaw, RAW_UPDATE_INTERVAL_NUM_VALUES, mLiveValuesRaw, 0, mLiveValuesRaw.length - RAW_UPDATE_INTERVAL_NUM_VALUES);
			mLiveValuesRawStart = 0;
		}
		mLiveValuesRaw[mLiveValuesRaw.length - RAW_UPDATE_INTERVAL_NUM_VALUES + mLiveValuesRawStart] = rawValue;
	}

	@Override
	public void onEegQuality(int quality) {
	}

	// #endregion

	// #region Session history adapter

	private static class SessionHistoryRecyclerAdapter extends RecyclerView.Adapter<SessionHistoryRecyclerAdapter.ViewHolder> implements View.OnClickListener {
		/**
		 * Receives the tapped row's view and the session stored in its tag by onBindViewHolder.
		 */
		public interface OnRecyclerViewItemClickListener<Model> {
			void onItemClick(View view, Model viewModel);
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public RoundedImageView backgroundImage;
			public TextView type;
			public TextView title;
			public TextView date;

			public ViewHolder(View itemView) {
				super(itemView);

				backgroundImage = itemView.findViewById(R.id.imageView);
				backgroundImage.setColorFilter(0x80000000);
				title = itemView.findViewById(R.id.title);
				type = itemView.findViewById(R.id.type);
				date = itemView.findViewById(R.id.date);
			}
		}

		/**
		 * Rows display this list in order, and add and remove change it directly.
		 */
		private List<Session> items;
		private int itemLayout;
		private OnRecyclerViewItemClickListener<Session> itemClickListener;
		private DateFormat DateFormat;
		private SparseArray<SessionHistoryImageLoader> mImageLoaders;

		public SessionHistoryRecyclerAdapter(Context context, List<Session> items, SparseArray<SessionHistoryImageLoader> imageLoaders, int itemLayout) {
			this.items = items;
			this.itemLayout = itemLayout;
			// Dates use the device's short date format for the given context.
			DateFormat = android.text.format.DateFormat.getDateFormat(context);
			mImageLoaders = imageLoaders;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, viewGroup, false);
			v.setOnClickListener(this);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int i) {
			Session session = items.get(i);
			// The tag carries the session to onClick, so one listener serves every row.
			viewHolder.itemView.setTag(session);
			viewHolder.title.setText(session.getTitle());
			viewHolder.type.setText(session.getType());
			viewHolder.date.setText(DateFormat.format(session.getDate()));

			RequestCreator imageLoader = null;
			Context context = viewHolder.backgroundImage.getContext();
			// The image loader is chosen by session type; a missing map or type leaves the row
			// with only the black background.
			SessionHistoryImageLoader imageLoaderImpl = mImageLoaders != null ? mImageLoaders.get(session.getSessionType()) : null;
			if (imageLoaderImpl != null)
				imageLoader = imageLoaderImpl.load(context, session);

			// Resetting to black first keeps a recycled row from showing the previous session's
			// image while the new one loads, and noPlaceholder keeps that black.
			viewHolder.backgroundImage.setImageResource(android.R.color.black);
			if (imageLoader != null)
				imageLoader.noPlaceholder().noFade().into(viewHolder.backgroundImage);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				Session viewModel = (Session)view.getTag();
				itemClickListener.onItemClick(view, viewModel);
			}
		}

		/**
		 * position must lie between 0 and the list size, as List.add requires.
		 */
		public void add(Session item, int position) {
			items.add(position, item);
			notifyItemInserted(position);
		}

		public void remove(Session item) {
			// The item must be in the list, since indexOf returns -1 otherwise and List.remove(-1)
			// throws IndexOutOfBoundsException.
			int position = items.indexOf(item);
			items.remove(position);
			notifyItemRemoved(position);
		}

		public void setOnItemClickListener(OnRecyclerViewItemClickListener<Session> itemClickListener) {
			this.itemClickListener = itemClickListener;
		}
	}

	/**
	 * Returns a Picasso request for a session's background image, or null for none.
	 */
	public interface SessionHistoryImageLoader {
		RequestCreator load(Context context, Session session);
	}

	// #endregion

	// #region ViewPager adapter

	private class ChartViewPagerAdapter extends PagerAdapter {
		public int getCount() {
			return 3;
		}

		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as its key, so a plain identity check
			// matches them.
			return view == object;
		}

		/**
		 * Builds one history page: the heading from ChartHeadings, chart styling by position,
		 * registration in mCharts so updateCharts can refresh it, and an immediate draw from the
		 * current arrays.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			ViewGroup layout = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.page_chart, container, false);

			TextView header = layout.findViewById(R.id.tvGraphHeading);
			header.setText(getActivity().getString(ChartHeadings[position]));

			LineChart chart = layout.findViewById(R.id.chart);
			setupChart(chart, position);

			container.addView(layout);
			mCharts[position] = chart;

			// Load the chart
			updateChart(chart, position);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	// #endregion
}
