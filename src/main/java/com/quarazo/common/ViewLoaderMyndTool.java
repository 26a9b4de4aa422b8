/*
 * Builds the history view for a session by resolving its reference to a MyndTool and filling the
 * shared item layout with it. The reference is tried first as an integer id into App.getMyndTools.
 * If that throws, it is parsed as a Uri, and if that also fails the tool is built from the session
 * itself. MainActivity registers this loader for Session.SESSION_MYND_TOOL.
 */
package com.quarazo.common;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quarazo.common.fragment.MyndToolFragment;
import com.quarazo.common.fragment.SessionHistoryFragment;

@SuppressWarnings("unused")
public class ViewLoaderMyndTool implements SessionHistoryFragment.ViewLoader
{
    @Override
    public View Load(Session session, ViewGroup container, Context context, LayoutInflater layoutInflater)
    {
        MyndTool myndTool;
        try
        {
            // A non-numeric reference throws NumberFormatException here, which sends control to
            // the Uri fallback.
            int myndToolId = Integer.parseInt(session.getReference());
            myndTool = App.getMyndTools(context).get(myndToolId);
        }
        catch (Exception e)
        {
            try
            {
                myndTool = new MyndTool(Uri.parse(session.getReference()), context);
            }
            catch (Exception e2)
            {
                myndTool = new MyndTool(session);
            }
        }

        final View view = layoutInflater.inflate(R.layout.item_mynd_tool, container, false);
        MyndToolFragment.populateItem(view, myndTool);

        // remove all margins from main item so it fits
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);

        return view;
    }
}
