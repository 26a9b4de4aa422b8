/*
 * Holds one playable item: its title, video URI, optional icon URI, MPY and built-in flags, and
 * duration. fromFile builds one directly from a path for items that are not in the catalogue.
 */
package com.quarazo.quarazo;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

public class Video
{
    private String mTitle;
    private Uri mVideoUri;
    private Uri mIconUri;
    private boolean mIsMpy;
    private boolean mIsBuiltin;
    private int mDuration;

    /**
     * When duration is 0, it is read from the file's metadata in milliseconds, and any failure
     * leaves it at 0. The title is the file name including its extension.
     */
    public static Video fromFile(String video, int duration, Context ctx)
    {
        Video mv = new Video();
        String path = video.startsWith("file:///") ? video.substring(7) : video;
        File f = new File(path);
        if (duration == 0)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(path);
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationStr);
            }
            catch (Exception ignored) { }
            // Released in its own try, so the retriever is freed even after a failed read.
            try { retriever.release(); } catch (Exception ignored) { }
        }
        mv.setVideoUri(Uri.fromFile(f));
        mv.setTitle(f.getName());
        mv.setDuration(duration);
        return mv;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Uri getVideoUri() {
        return mVideoUri;
    }

    public void setVideoUri(Uri videoUri) {
        mVideoUri = videoUri;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public void setIconUri(Uri imageUri) {
        mIconUri = imageUri;
    }

    public boolean isMpy() {
        return mIsMpy;
    }

    public void setIsMpy(boolean isMpy) {
        mIsMpy = isMpy;
    }

    public boolean isBuiltin() { return mIsBuiltin; }

    public void setIsBuiltin(boolean isBuiltin) { mIsBuiltin = isBuiltin; }

    public void setDuration(int duration) { mDuration = duration; }

    public int getDuration() { return mDuration; }
}
