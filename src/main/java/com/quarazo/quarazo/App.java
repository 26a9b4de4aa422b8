/*
 * Loads the native library, declares the native MPY player and metadata calls, and builds a cached
 * catalogue of videos. getVideos gathers bundled asset files and other files, then groups them by
 * path without extension, so a video, its .mpy and its image form one entry. Only entries that end
 * up with a video URI are kept. getVideo looks a URI string up in that catalogue and falls back to
 * reading the file from disk. The catalogue is built once into static fields.
 */
package com.quarazo.quarazo;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.quarazo.common.MyndTool;
import com.quarazo.quarazo.activity.QuaraZoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App extends com.quarazo.common.App
{
    static {
        // Runs once when the class is loaded, before any native method below can be called.
        System.loadLibrary("native-lib");
        MyndTool.ApplicationId = "com.quarazo.quarazo";
    }

    public static native String getMpyTitle(String mpyFileName, AssetManager assets);
    public static native String getMpyVideo(String mpyFileName, AssetManager assets);

    /**
     * Returns a long handle that the other mpyPlayer calls take as their first argument.
     */
    public static native long newMpyPlayer(String mpyFileName, AssetManager assets, QuaraZoActivity ctx);
    public static native void deleteMpyPlayer(long handle);
    public static native String mpyPlayerGetTitle(long handle);
    public static native void mpyPlayerPlay(long handle);
    public static native void mpyPlayerUnpause(long handle);
    public static native void mpyPlayerPause(long handle);
    public static native void mpyPlayerNext(long handle);
    public static native void mpyPlayerTimerExpired(long handle);
    public static native void mpyPlayerRestorePlayer(long handle, QuaraZoActivity quaraZoActivity);
    public static native void mpyPlayerCompletion(long handle);
    public static native void mpyPlayerMeditationData(long handle, int meditation);
    public static native void mpyPlayerAttentionData(long handle, int attention);
    public static native void mpyPlayerPrev(long handle);
    public static native void mpyPlayerPausePlayer(long handle);

    public static final String AppName = "QuaraZo";

    private static List<Video> mVideos;
    private static Map<String, Video> mVideosByUri;

    public static List<Video> getVideos(Context context)
    {
        // Built only on the first call; later calls return the same list, even when given another
        // context.
        if (mVideos == null)
        {
            mVideos = new ArrayList<Video>();
            List<String> files = new ArrayList<>();

            // Both sources fill one list; paths under quarazo/ are marked built-in.
            listAssetFiles(context, "quarazo", files);
            listQuaraZoFiles(files);

            Map<String, Video> matches = new HashMap<>();

            for (String file : files)
            {
                int idx = file.lastIndexOf('/');
                String name = file.substring(idx + 1);
                idx = name.lastIndexOf('.');
                // Skips names with no dot, a leading dot or a trailing dot, e.g. .nomedia or clip.
                if (idx <= 0 || idx == name.length() - 1)
                    continue;

                String title = name.substring(0, idx);
                String ext = name.substring(idx + 1).toLowerCase();
                // The key is the whole path minus its extension, lower-cased, so quarazo/Calm.mp4,
                // quarazo/calm.MPY and quarazo/calm.png all map to quarazo/calm.
                String key = file.substring(0, file.lastIndexOf('.')).toLowerCase();
                boolean isBuiltin = file.startsWith("quarazo/");

                Video mv = (matches.containsKey(key)) ? matches.get(key) : new Video();
                // Every file in a group sets the built-in flag, so the last file seen decides it.
                mv.setIsBuiltin(isBuiltin);
                matches.put(key, mv);

                // An .mpy wins over a plain video: its URI and title replace any set before, and a
                // later video file is skipped by the isMpy check. If the native title is null, the
                // file name without extension is used.
                if (ext.equals("mpy"))
                {
                    if (isBuiltin)
                        mv.setVideoUri(Uri.parse("content://com.quarazo.quarazo.706b9824-8754-4010-a169-5bb0c7c69fc9/" + file));
                    else
                        mv.setVideoUri(Uri.parse(file));
                    String mpyTitle = App.getMpyTitle(mv.getVideoUri().toString(), context.getAssets());
                    if (mpyTitle == null)
                        mpyTitle = title;
                    mv.setTitle(mpyTitle);
                    mv.setIsMpy(true);
                }
                else if (ext.equals("mp4") || ext.equals("m4v") || ext.equals("mkv"))
                {
                    if (!mv.isMpy())
                    {
                        if (isBuiltin)
                            mv.setVideoUri(Uri.parse("content://com.quarazo.quarazo.706b9824-8754-4010-a169-5bb0c7c69fc9/" + file));
                        else
                            mv.setVideoUri(Uri.parse(file));
                        mv.setTitle(title);
                    }
                }
                else if (ext.equals("png") || ext.equals("jpg"))
                {
                    // Icons are read through the asset URI.
                    mv.setIconUri(Uri.parse("file:///android_asset/" + file));
                }
            }

            // The order follows HashMap iteration, not the order of the files. An icon with no
            // video or .mpy beside it is no video.
            for (Video mv : matches.values())
                if (mv.getVideoUri() != null)
                    mVideos.add(mv);

            // Indexes the entries by URI string for getVideo; when two entries share a URI string,
            // the later one is kept.
            mVideosByUri = new HashMap<>();
            for (Video mv : mVideos)
                mVideosByUri.put(mv.getVideoUri().toString(), mv);
        }

        return mVideos;
    }

    /**
     * Returns the cached entry for that URI string, or else a new Video built from the path with
     * its duration read from the file; that new Video is not cached.
     */
    public static Video getVideo(Context context, String genericPath)
    {
        getVideos(context);
        Video mv = mVideosByUri.get(genericPath);
        return mv == null ? Video.fromFile(genericPath, 0, context) : mv;
    }
}
