package com.quarazo.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;

public class UploadService extends JobIntentService
{
	public final static String TAG = "UploadService";

	private final static String EXTRA_FILE_NAME = "fileName";
	private final static String UPLOAD_URL = "http://203.0.113.104/uploads/upload.php";

	public static void uploadFile(Context context, String fileName)
	{
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
		if (fileName == null || fileName.isEmpty())
            return;

		Log.d(TAG, "Uploading file " + fileName);
		Http.Post(this, UPLOAD_URL, new Http.Field[] { new Http.FileField("file", fileName) }, new Http.Finished()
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
