/*
 * Builds a session history row for a video: it resolves the session reference through
 * App.getVideo, fills in title, thumbnail and duration, and sizes the panel to a third of its
 * parent's width.
 */
package com.quarazo.quarazo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quarazo.common.Session;
import com.quarazo.common.fragment.SessionHistoryFragment;
import com.quarazo.quarazo.fragment.QuaraZoFragment;

public class ViewLoaderQuaraZo implements SessionHistoryFragment.ViewLoader
{
    @Override
    public View Load(Session hist, ViewGroup panel, Context context, LayoutInflater inflater)
    {
        Video mv = App.getVideo(context, hist.getReference());
        View view = inflater.inflate(R.layout.item_video, panel, false);
        TextView title = view.findViewById(R.id.title);
        ImageView icon = view.findViewById(R.id.icon);
        TextView duration = view.findViewById(R.id.duration);
        title.setText(mv.getTitle());
        // Black is set first so the view stays black until Picasso loads, since there is no
        // placeholder or fade.
        icon.setImageResource(android.R.color.black);
        QuaraZoFragment.getPicasso(context, mv).noPlaceholder().noFade().into(icon);
        // A duration of 0, as when the file could not be read, hides the label.
        if (mv.getDuration() == 0)
            duration.setVisibility(View.GONE);
        else
        {
            duration.setVisibility(View.VISIBLE);
            duration.setText(QuaraZoFragment.formatDuration(mv.getDuration()));
        }

        // The casts need panel to be a FrameLayout, so the inflated row gets FrameLayout params,
        // and panel to sit in a ConstraintLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        view.setLayoutParams(lp);

        ConstraintLayout.LayoutParams cp = (ConstraintLayout.LayoutParams)panel.getLayoutParams();
        cp.matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT;
        // The percent width takes effect only when the panel's width is match-constraint (0dp).
        cp.matchConstraintPercentWidth = 0.3333f;
        return view;
    }
}
