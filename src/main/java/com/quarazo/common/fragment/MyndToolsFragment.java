/*
 * Lists the tools and lets the user open one or pick an audio file; both paths replace the
 * frameLayout container with a MyndToolFragment and add a back-stack entry. Below Android S it
 * asks for external storage read and write permissions and builds the list only once every
 * requested one is granted; from S on the list is built at once. A custom pick goes through the
 * system chooser and comes back in onActivityResult with the file's URI.
 */
package com.quarazo.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarazo.common.App;
import com.quarazo.common.MyndTool;
import com.quarazo.common.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment lists the Mynd Tools. From here the user can open a tool or pick a custom audio file.
 *
 */
public class MyndToolsFragment extends Fragment
{
    /**
     * Matched in onRequestPermissionsResult; AUDIO_REQUEST_CODE is matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST = 12687;
    private static final int AUDIO_REQUEST_CODE = 1;

    // Amount of permissions requested, required to check if all the permissions granted
    private int mNumRequestedPermissions;

    /**
     * Kept so setupList can find the RecyclerView when called later from the permission callback.
     */
    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_mynd_tools, container, false);

        List<String> permissions = new ArrayList<>();
        // Storage permissions are requested only below API level S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // Iterate and remove granted permissions
        for (int i = permissions.size() - 1; i >= 0; --i)
        {
            // Iterating backwards keeps the indexes not yet checked valid while granted entries
            // are removed.
            if (ActivityCompat.checkSelfPermission(getActivity(), permissions.get(i)) == PackageManager.PERMISSION_GRANTED)
            {
                permissions.remove(i);
            }
        }

        // If we still have some permissions to request do this. Otherwise setup the list
        if (!permissions.isEmpty())
        {
            mNumRequestedPermissions = permissions.size();
            // Asked through the fragment, so the answer comes back to onRequestPermissionsResult below
            requestPermissions(permissions.toArray(new String[mNumRequestedPermissions]), PERMISSION_REQUEST);
        }
        else
        {
            setupList();
        }

        mView.findViewById(R.id.btnCustomAudio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser's result returns to onActivityResult under AUDIO_REQUEST_CODE.
                startActivityForResult(Intent.createChooser(intent, "Select Audio "), AUDIO_REQUEST_CODE);
            }
        });

        return mView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The result count must match the number asked for and every entry must be granted; a
        // single denial returns and leaves the list unbuilt, with no new request made here.
        if (requestCode == MyndToolsFragment.PERMISSION_REQUEST && grantResults.length == mNumRequestedPermissions)
        {
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }
            }

            setupList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks are ignored; the picked content URI opens the player screen.
        if (requestCode == AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout, MyndToolFragment.newInstance(data.getData()))
                    .addToBackStack(null)
                    .commit();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupList()
    {
        RecyclerView rvMyndTools = mView.findViewById(R.id.rvMyndTools);
        // The list's size does not change the RecyclerView's own size, so layout can skip that
        // work.
        rvMyndTools.setHasFixedSize(true);

        MyndToolsRecyclerAdapter adapter = new MyndToolsRecyclerAdapter(App.getMyndTools(getContext()), R.layout.item_mynd_tool);
        rvMyndTools.setAdapter(adapter);

        LinearLayoutManager loManager = new LinearLayoutManager(getActivity());
        loManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvMyndTools.setLayoutManager(loManager);
        rvMyndTools.setItemAnimator(new DefaultItemAnimator());

        adapter.setOnItemClickListener(new MyndToolsRecyclerAdapter.OnRecyclerViewItemClickListener<MyndTool>()
        {
            @Override
            public void onItemClick(View itemView, MyndTool item)
            {
                // The tool's id is passed on and later used as its index into App.getMyndTools.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayout, MyndToolFragment.newInstance(item.getId()))
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * One click listener, the adapter itself, is set on every item root; onBindViewHolder stores
     * the item in the view tag and onClick reads it back.
     */
    private static class MyndToolsRecyclerAdapter extends RecyclerView.Adapter<MyndToolsRecyclerAdapter.ViewHolder> implements View.OnClickListener
    {
        private List<MyndTool> items;
        private int itemLayout;

        private OnRecyclerViewItemClickListener<MyndTool> itemClickListener;

        public static class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView title;
            public TextView type;
            public TextView duration;
            public TextView description;
            public ImageView background;

            public ViewHolder(View itemView)
            {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                type = itemView.findViewById(R.id.type);
                duration = itemView.findViewById(R.id.duration);
                description = itemView.findViewById(R.id.description);
                background = itemView.findViewById(R.id.imageView);
                // The tint is applied once per holder rather than on each bind.
                background.setColorFilter(0x80000000);  // 50% Black Tint
            }
        }

        public MyndToolsRecyclerAdapter(List<MyndTool> items, int itemLayout)
        {
            this.items = items;
            this.itemLayout = itemLayout;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            v.setOnClickListener(this);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            MyndTool item = items.get(position);
            // The tag is rewritten on each bind, so a recycled view always reports its current
            // item.
            holder.itemView.setTag(item);

            holder.title.setText(item.getTitle());
            holder.type.setText(item.getType());
            holder.duration.setText(item.getDurationShort());
            holder.description.setText(item.getDescription());

            Picasso.get().load(item.getImageUri()).noPlaceholder().noFade().into(holder.background);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onClick(final View v)
        {
            // Clicks before a listener is set are ignored.
            if (itemClickListener != null)
            {
                MyndTool item = (MyndTool) v.getTag();
                itemClickListener.onItemClick(v, item);
            }
        }

        /**
         * Changes the list passed to the constructor in place and notifies the view of the single
         * insertion.
         */
        public void add(MyndTool item, int position)
        {
            items.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(MyndTool item)
        {
            // Removes at the item's first matching position, found by indexOf.
            int position = items.indexOf(item);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void setOnItemClickListener(final OnRecyclerViewItemClickListener<MyndTool> itemClickListener)
        {
            this.itemClickListener = itemClickListener;
        }

        public interface OnRecyclerViewItemClickListener<Model>
        {
            public void onItemClick(View itemView, Model item);
        }
    }
}
