/*
 * Shows a three-column grid of videos that joins the bundled videos from App.getVideos with the
 * videos listed in the device MediaStore, and narrows the grid to the spinner choice kept in
 * shared preferences. onResume asks once for read permission; after that, loadVideos builds the
 * joined list and applyFilter gives a subset of it to the adapter. A permission result in which
 * every permission is granted also starts loading. Tapping a tile opens QuaraZoActivity for that
 * video. Thumbnails come from one shared Picasso instance, whose extra handler takes a frame from
 * the video when there is no .png or .jpg icon.
 */
package com.quarazo.quarazo.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarazo.quarazo.App;
import com.quarazo.quarazo.R;
import com.quarazo.quarazo.Video;
import com.quarazo.quarazo.activity.QuaraZoActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuaraZoFragment extends Fragment {

    /**
     * Request code that onRequestPermissionsResult matches against before it acts on a result.
     */
    private static final int PERMISSION_REQUEST = 12687;
    private VideosRecyclerAdapter mAdapter;
    private ArrayList<Video> mVideos;
    public static final String SELECTED_VIDEO_FILTER = "selected-video-filter";
    /**
     * Spinner position used as the filter code; any value outside 1..6, such as 0, shows every
     * video.
     */
    private int mFilter;
    /**
     * Set after the first request, so any later onResume loads whatever is readable instead of
     * asking again.
     */
    private boolean mAskedForPermissions;
    /**
     * Kept so the length of the grant results can be checked against what was asked for.
     */
    private int mNumRequestedPermissions;

    /**
     * Integer division truncates each unit. For example, 3,725,000 ms gives s=3725, then m=62 and
     * s=5, then h=1 and m=2, which formats as "1:02:05". 65,000 ms has h=0, so it formats as
     * "1:05".
     */
    public static String formatDuration(long ms) {
        long s = ms / 1_000;
        long m = s / 60;
        s %= 60;
        long h = m / 60;
        m %= 60;
        if (h == 0) {
            return String.format("%d:%02d", m, s);
        }
        return String.format("%d:%02d:%02d", h, m, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference falls back to 1, which shows only the built-in videos.
        mFilter = prefs.getInt(SELECTED_VIDEO_FILTER, 1);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mynd_play, container, false);

        Spinner vFilter = view.findViewById(R.id.cbVideoFilter);
        vFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the filter code as is, so the order of the spinner
                // entries must match the cases in applyFilter.
                mFilter = position;
                // Before the first load mVideos is null and applyFilter returns at once, so an
                // early selection only records the value.
                applyFilter();
                PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit().putInt(SELECTED_VIDEO_FILTER, mFilter)
                            .apply();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Restores the choice that onCreate read from preferences.
        vFilter.setSelection(mFilter);

        RecyclerView recyclerView = view.findViewById(R.id.rvVideos);
        recyclerView.setHasFixedSize(true);
        mAdapter = new VideosRecyclerAdapter(R.layout.item_video);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter.setOnItemClickListener(new VideosRecyclerAdapter.OnRecyclerViewItemClickListener<Video>() {
            @Override
            public void onItemClick(View v, Video video) {
                Intent intent = new Intent(getContext(), QuaraZoActivity.class);
                // The video URI travels as a string.
                intent.putExtra(QuaraZoActivity.PARAM_VIDEO_FILE_NAME, video.getVideoUri().toString());
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        List<String> permissions = new ArrayList<>();
        // Videos are read with READ_MEDIA_VIDEO from Android 13 (API 33) on, with storage
        // permissions before that
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(android.Manifest.permission.READ_MEDIA_VIDEO);
        else
        {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        for (int i = permissions.size() - 1; i >= 0; i--) {
            String permission = permissions.get(i);
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                //Remove if already granted
                permissions.remove(i);
            }
        }

        // Once permission has been asked for, a later resume loads even if it was denied; loading
        // then still shows the bundled videos, because a failing MediaStore query falls back to an
        // empty list.
        if (permissions.isEmpty() || mAskedForPermissions) {
            loadVideos();
        } else {
            mNumRequestedPermissions = permissions.size();
            // The array is sized to the remaining, ungranted permissions, and that count is stored
            // for the length check on the result.
            ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[mNumRequestedPermissions]), PERMISSION_REQUEST);
            mAskedForPermissions = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // A result whose length differs from the count asked for is ignored, and so is any
            // single denial; in both cases loading waits for the next onResume.
            if (grantResults.length == mNumRequestedPermissions) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    loadVideos();
                }
            }
        }
    }

    protected void loadVideos() {
        // Any failure to create the folder or the marker file is swallowed, so loading goes on
        // regardless.
        try {
            //Create a .nomedia file so android doesn't scan those videos
            File src = new File(Environment.getExternalStorageDirectory() + "/QuaraZo/");
            File file = new File(src.getPath() + "/.nomedia");
            if (!src.exists()) {
                src.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ex) {
        }

        List<Video> mpyVideos = App.getVideos(getContext());

        List<Video> userVideos;
        // Any exception while reading the MediaStore leaves only the bundled videos in the list.
        try {
            userVideos = getUserVideos();
        } catch (Exception ex) {
            userVideos = new ArrayList<>();
        }

        // The capacity is exact; bundled videos come first, then the user's videos in query order.
        mVideos = new ArrayList<>(mpyVideos.size() + userVideos.size());
        mVideos.addAll(mpyVideos);
        mVideos.addAll(userVideos);
        applyFilter();
    }

    private void applyFilter() {
        if (mVideos == null) {
            return;
        }

        // In this case the adapter receives mVideos itself, so the two share one list.
        if (mFilter < 1 || mFilter > 6) {
            mAdapter.setVideos(mVideos);
            return;
        }

        ArrayList<Video> filteredVideos = new ArrayList<>();
        // Durations are in milliseconds and each threshold is inclusive. Case 6 keeps videos of at
        // least 10 minutes, 5 at least 5 minutes, 4 at least 1 minute and 3 at least 30 seconds.
        // For example, a video of exactly 60,000 ms passes case 4. Case 2 keeps non-built-in
        // videos and case 1 keeps built-in ones.
        switch (mFilter) {
            case 6:
                for (Video video : mVideos) {
                    if (video.getDuration() >= 600000) {
                        filteredVideos.add(video);
                    }
                }
                break;
            case 5:
                for (Video video : mVideos) {
                    if (video.getDuration() >= 300000) {
                        filteredVideos.add(video);
                    }
                }
                break;
            case 4:
                for (Video video : mVideos) {
                    if (video.getDuration() >= 60000) {
                        filteredVideos.add(video);
                    }
                }
                break;
            case 3:
                for (Video video : mVideos) {
                    if (video.getDuration() >= 30000) {
                        filteredVideos.add(video);
                    }
                }
                break;
            case 2:
                for (Video video : mVideos) {
                    if (!video.isBuiltin()) {
                        filteredVideos.add(video);
                    }
                }
                break;
            case 1:
                for (Video video : mVideos) {
                    if (video.isBuiltin()) {
                        filteredVideos.add(video);
                    }
                }
                break;
        }
        mAdapter.setVideos(filteredVideos);
    }

    private ArrayList<Video> getUserVideos() {
        ArrayList<Video> videos = new ArrayList<>();

        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
        };
        // Newest recordings first.
        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

        // Try-with-resources closes the cursor. If the query returns null, the first column lookup
        // throws, and loadVideos catches that exception.
        try (Cursor cursor = getContext().getApplicationContext().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        sortOrder)) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // The duration is read as an int number of milliseconds and passed on to
                // Video.fromFile.
                int duration = cursor.getInt(durationColumn);
                videos.add(Video.fromFile(path, duration, getContext()));
            }
        }
        return videos;
    }

    /**
     * One adapter instance is the click listener for every row; each row's tag tells the adapter
     * which video was tapped.
     */
    private static class VideosRecyclerAdapter extends RecyclerView.Adapter<VideosRecyclerAdapter.ViewHolder> implements View.OnClickListener {

        private List<Video> items;
        private int itemLayout;
        private OnRecyclerViewItemClickListener<Video> itemClickListener;

        public VideosRecyclerAdapter(int itemLayout) {
            this.itemLayout = itemLayout;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            v.setOnClickListener(this);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Video video = items.get(position);
            // The tag is reset on every bind, so a recycled row reports the video it shows now.
            holder.itemView.setTag(video);
            holder.title.setText(video.getTitle());
            // A duration of zero hides the label rather than showing "0:00".
            if (video.getDuration() == 0) {
                holder.duration.setVisibility(View.GONE);
            } else {
                holder.duration.setVisibility(View.VISIBLE);
                holder.duration.setText(formatDuration(video.getDuration()));
            }

            // Clears the image first; with noPlaceholder, a recycled row would otherwise keep
            // showing the previous video's picture until the new image loads.
            holder.icon.setImageDrawable(null);
            getPicasso(holder.icon.getContext(), video).noPlaceholder().noFade().into(holder.icon);
        }

        @Override
        public int getItemCount() {
            // items stays null until the first setVideos or add call, so the count is zero until
            // then.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onClick(final View v) {
            if (itemClickListener != null) {
                Video item = (Video) v.getTag();
                itemClickListener.onItemClick(v, item);
            }
        }

        public void add(Video model, int position) {
            if (items == null) {
                items = new ArrayList<>();
            }
            // position must lie between 0 and the current size, or ArrayList throws.
            items.add(position, model);
            notifyItemInserted(position);
        }

        public void remove(Video model) {
            if (items == null) {
                return;
            }
            // model must be in the list; for an absent model indexOf gives -1, which remove
            // rejects with an exception.
            int position = items.indexOf(model);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void setVideos(List<Video> videos) {
            // Stores the caller's list by reference and redraws every row.
            items = videos;
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener<Video> itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;
            public TextView duration;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                icon = itemView.findViewById(R.id.icon);
                duration = itemView.findViewById(R.id.duration);
            }
        }

        public interface OnRecyclerViewItemClickListener<Model> {
            public void onItemClick(View view, Model model);
        }
    }

    /** One loader, with its threads and memory cache, serves every row. */
    private static Picasso sPicasso;

    /**
     * Created lazily on first use with the application context, so the cached loader does not hold
     * on to an activity.
     */
    public static RequestCreator getPicasso(Context context, Video video) {
        //Without an icon the video URI is loaded, which the handler turns into a frame
        if (sPicasso == null)
            sPicasso = new Picasso.Builder(context.getApplicationContext()).addRequestHandler(new VideoRequestHandler(context.getApplicationContext())).build();
        // The icon URI is used when it exists; otherwise the video URI is loaded.
        return sPicasso.load(video.getIconUri() != null ? video.getIconUri() : video.getVideoUri());
    }

    private static class VideoRequestHandler extends RequestHandler
    {
		/**
		 * Application context, passed in by getPicasso, used for the data source and for asset
		 * access.
		 */
		private final Context mContext;

		public VideoRequestHandler(Context context) {
			mContext = context;
		}

		@Override
		public boolean canHandleRequest(Request request) {
			// Icons are the .png and .jpg files beside the videos and go through Picasso's own
			// handlers; any other URI is a video's.
			String path = request.uri.toString().toLowerCase();
			return !path.endsWith(".png") && !path.endsWith(".jpg");
		}

		@Override
		public Result load(Request request, int networkPolicy) throws IOException {
			Uri uri = request.uri;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// A path ending in .mpy is first resolved through App.getMpyVideo against the app
			// assets; any other URI is read directly.
			if (uri.getPath().toLowerCase().endsWith(".mpy")) {
				String mpyUri = App.getMpyVideo(uri.toString(), mContext.getAssets());
				retriever.setDataSource(mContext, Uri.parse(mpyUri));
			} else {
				retriever.setDataSource(mContext, uri);
			}

			Bitmap bitmap = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				// On API 27 and later, a negative time lets the retriever choose a representative
				// frame, scaled to fit within 400 by 400 pixels.
				bitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 400, 400);
			}
			if (bitmap == null) {
				// Used on older versions, or when the scaled call returns null.
				bitmap = retriever.getFrameAtTime();
			}
			// Releases the retriever once the frame is taken, before the result is returned.
			retriever.release();
			return new Result(bitmap, Picasso.LoadedFrom.DISK);
		}
	}
}
