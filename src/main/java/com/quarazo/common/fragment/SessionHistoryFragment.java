/*
 * Shows one recorded session as a line chart of its attention, meditation and zone values, with an
 * optional extra view chosen by session type above it. setupNewInstance puts the session id into
 * the fragment arguments and keeps the loader map in a field. onCreate resolves the id to a
 * Session, and onCreateView needs that Session for the chart. The view builds several copies of
 * the chart data at doubling sample counts. A gesture listener swaps between these copies as the
 * user pinch-zooms, so a larger zoom shows a finer copy.
 */
package com.quarazo.common.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.quarazo.common.App;
import com.quarazo.common.R;
import com.quarazo.common.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionHistoryFragment extends Fragment {

    /**
     * Builds the extra view for one session type; onCreateView adds the returned view into the
     * flReference container.
     */
    public interface ViewLoader {
        View Load(Session session, ViewGroup rootContainer, Context context, LayoutInflater inflater);
    }

    private static final String ARG_SESSION_ID = "session_id";
    /**
     * Sample count of the coarsest level of detail; each further level doubles it.
     */
    private static final int NUM_DATA_POINTS = 60;
    /**
     * Left null when the fragment has no arguments, yet onCreateView reads it unconditionally.
     */
    protected Session mSession;
    /**
     * Keyed by Session.getSessionType(); a type with no entry gets no extra view.
     */
    private SparseArray<ViewLoader> mViewLoaders;
    /**
     * Index is the level of detail, with 0 the coarsest (60 samples), 1 then 120, and so on.
     */
    private List<LineData> mLineDatas = new ArrayList<>();
    /**
     * Index into mLineDatas of the data currently on the chart, compared in onChartScale to skip
     * redundant swaps.
     */
    private int mLod;

    /**
     * Fills a fragment passed in by the caller rather than creating one, so a subclass instance
     * can be set up the same way; returns that same instance.
     */
    public static SessionHistoryFragment setupNewInstance(SessionHistoryFragment fragment, long sessionId, SparseArray<ViewLoader> viewLoaders) {
        Bundle args = new Bundle();
        args.putLong(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        fragment.mViewLoaders = viewLoaders;
        return fragment;
    }

    public SessionHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSession = App.getSession(getActivity(), getArguments().getLong(ARG_SESSION_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_history, container, false);

        ViewGroup flReference = view.findViewById(R.id.flReference);
        // A null map and a missing key both leave flReference empty.
        ViewLoader viewLoader = mViewLoaders != null ? mViewLoaders.get(mSession.getSessionType()) : null;
        if (viewLoader != null)
            flReference.addView(viewLoader.Load(mSession, flReference, getActivity(), inflater));

        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A camera track hides the map button and a GPS track hides the play button. A GPS and
        // camera track keeps both, and any other type hides the whole button row.
        switch (mSession.getSessionType()) {
            case Session.SESSION_MYND_TRACK_CAMERA:
                view.findViewById(R.id.btnMap).setVisibility(View.GONE);
                break;
            case Session.SESSION_MYND_TRACK_GPS:
                view.findViewById(R.id.btnPlay).setVisibility(View.GONE);
                break;
            case Session.SESSION_MYND_TRACK_GPS_CAMERA:
                break;
            default:
                view.findViewById(R.id.llButtons).setVisibility(View.GONE);
                break;
        }

        final LineChart chart = view.findViewById(R.id.lineChart);

        // Seed all levels of detail, doubling the sample count each time until the whole log is covered.
        // A view built again (back from the back stack) starts over, on the coarsest level.
        mLineDatas.clear();
        mLod = 0;
        // n doubles until it reaches the log size. For a 200-entry log n runs 60, 120, 240, giving
        // three levels. The do-while builds at least one level even for an empty log.
        int n = 0;
        do {
            n = n == 0 ? NUM_DATA_POINTS : n * 2;
            List<Entry> entriesAttention = new ArrayList<>();
            List<Entry> entriesMeditation = new ArrayList<>();
            List<Entry> entriesZone = new ArrayList<>();

            // Asks for n + 1 samples. The arrays' real lengths drive the loop below, and the
            // meditation and zone arrays are read at each attention index.
            Session.SessionData sessionData = mSession.getSessionData(n + 1);

            for (int i = 0; i < sessionData.attention.length; i++) {
                // The x value is the sample index, not a time, so the x range grows with each
                // level.
                entriesAttention.add(new Entry(i, sessionData.attention[i]));
                entriesMeditation.add(new Entry(i, sessionData.meditation[i]));
                entriesZone.add(new Entry(i, sessionData.zone[i]));
            }

            List<ILineDataSet> lineDatas = new ArrayList<>();
            lineDatas.add(new LineDataSet(entriesAttention, getString(R.string.attention)));
            lineDatas.add(new LineDataSet(entriesMeditation, getString(R.string.meditation)));
            lineDatas.add(new LineDataSet(entriesZone, getString(R.string.zone)));

            for (int i = 0; i < lineDatas.size(); i++) {
                LineDataSet lineData = (LineDataSet) lineDatas.get(i);
                // The colour index follows the order attention, meditation, zone in lineDatas.
                lineData.setColor(HomeFragment.DataSetColors[i]);
                lineData.setCircleColor(HomeFragment.DataSetColors[i]);
                lineData.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineData.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                lineData.setDrawValues(false);
                lineData.setDrawCircles(false);
                lineData.setDrawCircleHole(false);
                lineData.setLineWidth(1.5f);
            }

            // create an data object with the data sets
            mLineDatas.add(new LineData(lineDatas));
        } while (n < mSession.getEegLog().size());
        // A fresh view always opens on the coarsest level.
        chart.setData(mLineDatas.get(mLod));



        // chart styling
        chart.setTouchEnabled(true);
        chart.setDrawBorders(false);
        chart.getLegend().setEnabled(false); // hide legend

        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getAxisLeft().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setAxisMinimum(0f);
        // The y range is fixed at 0 to 100, so the scale does not shift when levels are swapped.
        chart.getAxisLeft().setAxisMaximum(100f);
        chart.getAxisLeft().setXOffset(20f);
        chart.getAxisLeft().setMaxWidth(40f);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setTextSize(9);

        chart.getAxisRight().setEnabled(false);

        chart.getXAxis().setTextColor(Color.WHITE);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setTypeface(ResourcesCompat.getFont(getActivity(), R.font.gotham_rounded));
        chart.getXAxis().setTextSize(9);
        chart.getXAxis().setGridDashedLine(new DashPathEffect(new float[]{9, 2f}, 0f));
        chart.getXAxis().setGridColor(0xFF55667A);
        chart.getXAxis().setDrawAxisLine(false);
        // Labels are hidden because x values are sample indices, which differ per level.
        chart.getXAxis().setDrawLabels(false);

        chart.setDescription(null);

        // zoom listener
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            // Cached ln 2, used to turn the natural log of the scale into a base-2 log.
            private double mLog2 = Math.log(2);

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // Level = log2 of the chart's x scale, truncated. Scale 1 gives 0, 2 gives 1, 3.5
                // gives 1.81 and so 1, and 4 gives 2. A scale below 1 gives a negative value that
                // truncates toward 0 or is clamped below.
                int lod = (int) (Math.log(chart.getScaleX()) / mLog2);
                // Clamped to the levels actually built, so zooming past the finest level keeps it.
                lod = Math.max(Math.min(mLineDatas.size() - 1, lod), 0);
                // setData replaces the whole chart data, so it is done only when the level
                // actually changes.
                if (lod == mLod) return;

                mLod = lod;

                // Each doubling of zoom moves one level finer, so the visible part of the curve
                // keeps roughly the same sample density.
                chart.setData(mLineDatas.get(mLod));
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }


        });

        return view;
    }
}
