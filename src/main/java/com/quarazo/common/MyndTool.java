/*
 * Holds one audio track's title, type, description, duration, and content URIs for its audio and
 * image. Bundled tools are addressed by file name under the app's provider authority, arbitrary
 * audio URIs are probed with MediaMetadataRetriever for title, artist and duration, and sessions
 * are rebuilt from a Session without probing. ApplicationId must be set before any URI is built,
 * since it is concatenated into the authority.
 */
package com.quarazo.common;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class MyndTool {

    //****************************************** Public static methods ***************************************************

    public static String ApplicationId = null;
    /**
     * Built on first request and then cached, so it keeps the ApplicationId that was set at that
     * moment.
     */
    private static String customAudioImageUri = null;

    public static String formatDurationPrecise(int durationMilliseconds) {
        // Integer division drops partial seconds and minutes are not wrapped into hours: 125999 ms
        // gives "2:05", 3700000 ms gives "61:40".
        int seconds = durationMilliseconds / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getCustomAudioImageUri() {

        if (customAudioImageUri == null) {
            customAudioImageUri = "content://" + ApplicationId + ".706b9824-8754-4010-a169-5bb0c7c69fc9/black.png";
        }

        return customAudioImageUri;

    }

    //****************************************** Private members *********************************************************
    
    private int mId;
    private String mTitle;
    private String mType;
    private int mDurationMilliseconds;
    private String mDescription;
    private String mAudioUri;
    private String mImageUri;

    //****************************************** Constructor *************************************************************

    public MyndTool(int id, String audio, String image, String type, String title, String description, Context context) {
        mId = id;
        mTitle = title;
        mType = type;
        mDescription = description;
        // audio and image are file names appended under the myndtools path of the provider
        // authority.
        mAudioUri =  "content://" + ApplicationId + ".706b9824-8754-4010-a169-5bb0c7c69fc9/myndtools/" + audio;
        mImageUri =  "content://" + ApplicationId + ".706b9824-8754-4010-a169-5bb0c7c69fc9/myndtools/" + image;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, Uri.parse(mAudioUri));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever is released before the duration string is parsed; release declares
        // IOException, which is ignored.
        try { retriever.release(); } catch (IOException ignored) { }
        // The metadata gives milliseconds as a decimal string; a missing value yields 0, and the
        // long is narrowed to int.
        mDurationMilliseconds = duration == null ? 0 : (int)Long.parseLong(duration);
    }

    public MyndTool(Uri audioUri, Context context) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, audioUri);

        mId = -1;
        mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A missing or empty title tag falls back to the localized unknown string.
        if (mTitle == null || mTitle.equals(""))
            mTitle = context.getString(R.string.unknown);
        mType = context.getString(R.string.custom);
        // The artist tag becomes the description and may be null.
        mDescription = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        mAudioUri = audioUri.toString();
        // Custom audio has no artwork, so it shares the fallback image.
        mImageUri = MyndTool.getCustomAudioImageUri();

        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { retriever.release(); } catch (IOException ignored) { }
        mDurationMilliseconds = duration == null ? 0 : (int)Long.parseLong(duration);
        
    }

    /**
     * Nothing is probed, so the duration stays 0 and the session reference is used as the audio
     * URI as it is.
     */
    public MyndTool(Session session) {
        mId = -1;
        mTitle = session.getTitle();
        mType = session.getType();
        mDescription = "";
        mAudioUri = session.getReference();
        mImageUri = MyndTool.getCustomAudioImageUri();
    }

    //****************************************** Public methods **********************************************************

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public int getDurationMilliseconds() {
        return mDurationMilliseconds;
    }

    public String getDurationShort() {
        // Whole minutes rounded down: 119999 ms gives "1 min".
        return String.format("%d min", mDurationMilliseconds / 1000 / 60);
    }

    public String getDurationPrecise() {
        return formatDurationPrecise(mDurationMilliseconds);
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAudioUri() {
        return mAudioUri;
    }

    public String getImageUri() {
        return mImageUri;
    }

}
