/*
 * Gives the home screen an image request for a session: the session's reference is resolved to a
 * Video through App.getVideo, and QuaraZoFragment.getPicasso builds the request from it.
 */
package com.quarazo.quarazo;

import android.content.Context;

import com.quarazo.common.Session;
import com.quarazo.common.fragment.HomeFragment;
import com.quarazo.quarazo.fragment.QuaraZoFragment;
import com.squareup.picasso.RequestCreator;

public class ImageLoaderQuaraZo implements HomeFragment.SessionHistoryImageLoader
{
    @Override
    public RequestCreator load(Context context, Session hist) {
        Video mv = App.getVideo(context, hist.getReference());
        return QuaraZoFragment.getPicasso(context, mv);
    }
}
