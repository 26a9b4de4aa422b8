/*
 * Queues background uploads of files from the app's private files directory and sends each one to
 * a configurable address. uploadFile puts the file name in an Intent and enqueues it, and
 * onHandleWork later reads the address from default shared preferences, falling back to
 * UPLOAD_URL. It then hands the file to Http.Post as a field named "file". On a 200 response a
 * ".session" file is renamed to end in ".uploaded.session", which MainActivity's network receiver
 * skips, so the file is not queued again.
 */
package com.quarazo.common;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;

public class UploadService extends JobIntentService
{
	public final static String TAG = "UploadService";

	private final static String EXTRA_FILE_NAME = "fileName";
	private final static String UPLOAD_URL = "https://203.0.113.104/uploads/upload.php";
	/** Default shared preferences key of an upload address other than UPLOAD_URL. */
	public final static String UPLOAD_URL_SETTING = "upload-url";
	/**
	 * All uploads share this one job id, so they run through the same work queue one at a time.
	 */
	private final static int JOB_ID = 1;

	public static void uploadFile(Context context, String fileName)
	{
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		enqueueWork(context, UploadService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		// A missing or empty name means there is nothing to upload, so the work item is dropped
		// without a request.
		if (fileName == null || fileName.isEmpty())
            return;

		Log.d(TAG, "Uploading file " + fileName);
		String url = PreferenceManager.getDefaultSharedPreferences(this).getString(UPLOAD_URL_SETTING, UPLOAD_URL);
		Http.Post(this, url, new Http.Field[] { new Http.FileField("file", fileName) }, new Http.Finished()
		{
			@Override
			public void Run(int responseCode, String response)
			{
				if (responseCode == 200)
				{
					Log.d(TAG, "Upload complete " + fileName);

					// mark the session file as uploaded by renaming it
					if (fileName.endsWith(".session"))
					{
						// Eight is the length of ".session", so "abc.session" gives "abc" and is
						// renamed to "abc.uploaded.session" in the files directory.
						final String baseName = fileName.substring(0, fileName.length() - 8);
						new File(getFilesDir(), fileName).renameTo(new File(getFilesDir(), baseName + ".uploaded.session"));
					}
				}
				else
					Log.d(TAG, String.format("Upload error %d: %s", responseCode, response));
			}
		});
	}
}
