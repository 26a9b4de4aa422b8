/*
 * Builds Picasso image requests for session history entries: a reference that parses as an integer
 * picks that tool from App.getMyndTools, and its image URI is loaded.
 */
package com.quarazo.common;

import android.content.Context;

import com.quarazo.common.fragment.HomeFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoaderMyndTool
    implements HomeFragment.SessionHistoryImageLoader {

    //****************************************** Public methods **********************************************************

    @Override
    public RequestCreator load(Context context, Session session) {

        String image;

        try {
            // Any exception here, such as a non-numeric reference or a failed lookup, falls back
            // to the shared custom audio image.
            int id = Integer.parseInt(session.getReference());
            MyndTool myndTool = App.getMyndTools(context).get(id);
            image = myndTool.getImageUri();
        }
        catch (Exception e) {
            image =  MyndTool.getCustomAudioImageUri();
        }

        return Picasso.get().load(image);

    }
}
