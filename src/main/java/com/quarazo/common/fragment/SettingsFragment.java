/*
 * Shows the user's profile summary (name, mental fatigue, level, session count and avatar) and
 * opens the profile, login and log-out screens. It also replaces the avatar from the gallery or
 * the camera. The camera path runs through setAvatarFromCamera, which requests any missing
 * permissions and runs again from onRequestPermissionsResult once all are granted. It then creates
 * an empty file, records its path in mCameraFilePath and launches capture. onActivityResult copies
 * either picked image into the app-private avatar file through setAvatar and discards the camera
 * file. onResume also refreshes the summary and clears a leftover camera file.
 */
package com.quarazo.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.quarazo.common.App;
import com.quarazo.common.DroidUtils;
import com.quarazo.common.R;
import com.quarazo.common.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    /**
     * Request codes separate the two activity results in onActivityResult, and the permission code
     * identifies the camera permission request.
     */
    private static final int GALLERY_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;
    private static final int PERMISSION_REQUEST_CAMERA = 11253;
    private ImageView mIvAvatar;
    private TextView mTvUsername;
    private ImageView mIvMentalFatigue;
    private TextView mTvMentalFatigue;
    private TextView mTvMyndLevel;
    private TextView mTvTotalSession;
    /**
     * Path of the file the camera app is told to write. It is non-null only while a capture is
     * pending and is read by onActivityResult and onResume.
     */
    private String mCameraFilePath;
    /**
     * Number of permissions last requested, checked against the size of the result array.
     */
    private int mNumRequestedPermissions;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Kept in fields because onResume and the avatar code update these views after creation.
        mIvAvatar = view.findViewById(R.id.ivAvatar);
        mTvUsername = view.findViewById(R.id.tvUserName);
        mIvMentalFatigue = view.findViewById(R.id.ivMentalFatigue);
        mTvMentalFatigue = view.findViewById(R.id.tvMentalFatigue);
        mTvMyndLevel = view.findViewById(R.id.tvMyndLevel);
        mTvTotalSession = view.findViewById(R.id.tvTotalSession);

        TextView btnProfileSettings = view.findViewById(R.id.btnProfileSettings);
        TextView btnLoginDetails = view.findViewById(R.id.btnLoginDetails);
        TextView btnLogOut = view.findViewById(R.id.btnLogOut);
        ImageButton btnChangeAvatar = view.findViewById(R.id.btnChangeAvatar);

        btnProfileSettings.setOnClickListener(OnProfileSettingsClick);
        btnLoginDetails.setOnClickListener(OnLoginDetailsClick);
        btnLogOut.setOnClickListener(OnLogOutClick);
        btnChangeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), btnChangeAvatar);
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu_change_avatar, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.miPickGallery) {
                            setAvatarFromGallery();
                            return true;
                        } else if (itemId == R.id.miTakePhoto) {
                            setAvatarFromCamera();
                            return true;
                        }
                        // Returning false for other items lets the menu's default handling run.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        DroidUtils.TintCompound(btnProfileSettings, 0, Color.WHITE);
        DroidUtils.TintCompound(btnLoginDetails, 0, Color.WHITE);
        DroidUtils.TintCompound(btnLogOut, 0, Color.WHITE);

        return view;
    }

    private void setAvatarFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        Log.d(TAG, "Picking avatar from gallery");
        startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
    }

    private void setAvatarFromCamera() {

        List<String> reqPermissions = new ArrayList<>();
        reqPermissions.add(Manifest.permission.CAMERA);
        // Below API 31 (Android 12) the storage permissions are requested as well; from then on
        // only CAMERA is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            reqPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Walks backwards so remove(i) shifts only entries already checked.
        for (int i = reqPermissions.size() - 1; i >= 0; i--)
            if (ActivityCompat.checkSelfPermission(getActivity(), reqPermissions.get(i)) == PackageManager.PERMISSION_GRANTED)
                reqPermissions.remove(i); // Remove any permissions that are already granted

        // Capture starts only when nothing is missing; otherwise the permission callback calls
        // this method again.
        if (reqPermissions.isEmpty()) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                // createTempFile inserts a random part between prefix and suffix, e.g.
                // JPEG_<time>_<random>.jpg under DCIM/Camera. If it throws, the stack trace is
                // printed and no capture starts.
                File image = File.createTempFile(imageFileName, ".jpg", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
                mCameraFilePath = image.getAbsolutePath();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The FileProvider authority is the package name plus ".fileprovider", and it has
                // to match a provider declared with that authority for getUriForFile to resolve
                // the file.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", image));
                Log.d(TAG, "Taking avatar picture with camera");
                startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // The size is stored before the request so the callback can compare result lengths.
            mNumRequestedPermissions = reqPermissions.size();
            requestPermissions(reqPermissions.toArray(new String[mNumRequestedPermissions]), PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // A result of another length, such as an empty one, is ignored. A single denial stops the
        // flow, and full approval retries, which now finds nothing missing and launches the
        // camera.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.length == mNumRequestedPermissions) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) return;
            }
            setAvatarFromCamera();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled capture leaves the empty file it was to write; it is removed here.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode != Activity.RESULT_OK && mCameraFilePath != null) {
            new File(mCameraFilePath).delete();
            mCameraFilePath = null;
        }
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case GALLERY_REQUEST_CODE:
                Log.d(TAG, "Got avatar from gallery");
                // The result Intent may carry no Uri, in which case nothing is changed.
                Uri selectedImage = data.getData();
                if (selectedImage == null) return;
                // The picker grants read access to the content Uri itself, so the image is copied
                // through it: no file path and no storage permission are needed.
                setAvatar(selectedImage);
                break;
            case CAMERA_REQUEST_CODE:
                if (mCameraFilePath != null) {
                    Log.d(TAG, "Got avatar from camera");
                    // A file Uri is read through the same ContentResolver path as a gallery pick,
                    // and the camera file is deleted once copied.
                    setAvatar(Uri.fromFile(new File(mCameraFilePath)));
                    new File(mCameraFilePath).delete();
                } else {
                    Log.d(TAG, "Aww, avatar from camera gone :(");
                }
                // Cleared on both branches so onResume does not act on a stale path.
                mCameraFilePath = null;
                break;
            default:
                // Unknown request codes are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so values changed while this screen was hidden appear on
        // return.
        mTvUsername.setText(User.Instance.getName());
        // The drawable's level is set to the raw fatigue value, which selects how the image is
        // drawn.
        mIvMentalFatigue.getDrawable().setLevel(User.Instance.MentalFatigue);
        mTvMentalFatigue.setText(String.valueOf(User.Instance.MentalFatigue));
        mTvMyndLevel.setText(String.valueOf(User.Instance.MyndLevel));
        mTvTotalSession.setText(String.valueOf(App.getSessions(getContext()).size()));
        User.Instance.loadAvatar(getContext(), mIvAvatar);
        // A pending camera file that already has content is deleted here and its path forgotten;
        // an empty one is left.
        if (mCameraFilePath != null) {
            File file = new File(mCameraFilePath);
            if (file.length() > 0) {
                file.delete();
                mCameraFilePath = null;
                Log.d(TAG, "Cleaning unused avatar from camera");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dynamic avatar size
        getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Square avatar at 30% of the parent's width, e.g. a 1080 px wide parent gives 324
                // x 324.
                int width = (int) (((View) mIvAvatar.getParent()).getWidth() * 0.3);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mIvAvatar.getLayoutParams();
                params.width = width;
                params.height = width;
                mIvAvatar.setLayoutParams(params);
                // The listener removes itself, so only the first layout change resizes the avatar.
                getView().removeOnLayoutChangeListener(this);
                User.Instance.loadAvatar(getContext(), mIvAvatar);
            }
        });
    }

    private void setAvatar(Uri image) {
        // Both streams are closed by try-with-resources. A Uri that cannot be opened throws an
        // IOException subclass, which is caught below and leaves the current avatar untouched.
        try (InputStream input = new BufferedInputStream(getContext().getContentResolver().openInputStream(image))) {
            // MODE_PRIVATE overwrites any existing avatar file of that name.
            try (OutputStream output = new BufferedOutputStream(getContext().openFileOutput(User.Instance.getAvatarFileName(), Context.MODE_PRIVATE))) {
                byte data[] = new byte[4096];
                int numRead;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((numRead = input.read(data)) > 0)
                    output.write(data, 0, numRead);
                output.flush();
                // Called after the new file is fully written and flushed, then the view is
                // reloaded from it.
                User.Instance.invalidateAvatar(getContext());
                User.Instance.loadAvatar(getContext(), mIvAvatar);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openFragment(Fragment fragment) {
        // Replaces the frameLayout container and adds the change to the back stack, so
        // popBackStack in the opened screen returns here.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).addToBackStack(null).commit();
    }

    /**
     * Each click builds a new fragment instance, so a reopened screen starts from fresh state.
     */
    private View.OnClickListener OnProfileSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragment(new SettingsProfileFragment());
        }
    };

    private View.OnClickListener OnLoginDetailsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragment(new SettingsLoginFragment());
        }
    };

    private View.OnClickListener OnLogOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFragment(new SettingsLogoutFragment());
        }
    };
}
