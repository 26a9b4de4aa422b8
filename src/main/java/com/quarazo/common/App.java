/*
 * Loads and caches the current user's recorded sessions from app storage and a tool list from a
 * bundled asset, and lists asset or external files on request. Sessions and tools are held in
 * static fields that are filled on the first request, so every later caller shares the same lists
 * for the life of the process. The id map is built by getSessions, which is why getSession and
 * addSession call it first. The static context is valid only after the framework has run onCreate.
 */
package com.quarazo.common;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class App extends Application
{
    /**
     * Set in onCreate. getContext dereferences it, so calling getContext before the application is
     * created throws NullPointerException.
     */
    private static App Instance;
    /**
     * Kept in the order getSessions sorted them, with sessions added later placed at the front.
     */
    private static List<Session> mSessions;
    /**
     * Built from mSessions after loading; addSession keeps both structures in step.
     */
    private static Map<Long, Session> mSessionsById;
    private static List<MyndTool> mMyndTools;


    public static Context getContext(){
        return Instance.getApplicationContext();
    }
    public static List<Session> getSessions(final Context context)
    {
        // Loads only once. The user id is read at load time, so later calls return the same list
        // whatever User.Instance holds by then.
        if (mSessions == null) {
            mSessions = new ArrayList<Session>();
            String[] fileNames = context.getFilesDir().list(new FilenameFilter() {
                private final String prefix = User.Instance.Id + "_";

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".session") && name.startsWith(prefix);
                }
            });
            // Sorts in descending order, comparing names character by character. For u_2.session
            // and u_10.session, u_2 comes first because '2' is greater than '1'.
            Arrays.sort(fileNames, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return -a.compareTo(b);
                }
            });

            for (String fileName : fileNames) {
                try {
                    // A file that fails to read or parse is deleted and left out of the list. A
                    // file whose name does not end in .uploaded.session is also passed to
                    // UploadService every time sessions are loaded.
                    mSessions.add(new Session(context, fileName));
                    if (!fileName.endsWith(".uploaded.session"))
                        UploadService.uploadFile(context, fileName);
                } catch (IOException e) {
                    context.deleteFile(fileName);
                    e.printStackTrace();
                } catch (JSONException e) {
                    context.deleteFile(fileName);
                    e.printStackTrace();
                }
            }

            // If two files share an id, the later one replaces the earlier one in the map, though
            // both stay in the list.
            mSessionsById = new HashMap<Long, Session>();
            for (Session session : mSessions)
                mSessionsById.put(session.getId(), session);

            // On first load, deletes .gpx files in the same directory that were last modified more
            // than one day ago, whatever their user prefix.
            fileNames = context.getFilesDir().list(new FilenameFilter() {
                private long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".gpx") && new File(dir, name).lastModified() < cutoff;
                }
            });
            for (String fileName : fileNames) {
                new File(context.getFilesDir(), fileName).delete();
            }

        }
        return mSessions;
    }

    public static Session getSession(Context context, long id)
    {
        // Ensures the map exists before the lookup; an unknown id gives null.
        getSessions(context);
        return mSessionsById.get(id);
    }

    public static void addSession(Context context, Session session)
    {
        // Inserting at the front puts the added session ahead of all loaded ones. The list must
        // already be loaded, which getSessions handles here.
        getSessions(context).add(0, session);
        mSessionsById.put(session.getId(), session);
    }

    public static List<MyndTool> getMyndTools(Context context)
    {

        if (mMyndTools == null) {
            mMyndTools = new ArrayList<MyndTool>();
            // One tool a line: audio, image, type, title and description, separated by tabs
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("myndtools/myndtools.tsv"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each tool's id is its zero-based line number. Every line needs five fields,
                    // and split drops trailing empty strings. So a line with an empty description,
                    // or with fewer tabs, throws ArrayIndexOutOfBoundsException, which is not
                    // caught here.
                    String[] fields = line.split("\t");
                    mMyndTools.add(new MyndTool(mMyndTools.size(), fields[0], fields[1], fields[2], fields[3], fields[4], context));
                }
            } catch (IOException e) {
                // On a read error, the tools parsed so far stay cached and the file is not read
                // again.
                e.printStackTrace();
            }
        }
        return mMyndTools;
    }

    /**
     * Walks the asset tree depth-first. Each entry is recursed into and then added, so a folder's
     * path comes after all its contents, and a file is added as itself. Stops at the first
     * IOException and returns false, leaving the list partly filled.
     */
    protected static boolean listAssetFiles(Context context, String path, List<String> files) {
        String[] list;
        try {
            list = context.getAssets().list(path);
            if (list != null && list.length > 0) {
                for (String file : list) {
                    String filename = path + "/" + file;
                    if (!listAssetFiles(context, filename, files))
                        return false;
                    else {
                        files.add(filename);
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
    /**
     * Collects *.mpy paths, matched case-insensitively, from the QuaraZo folder. If the folder is
     * missing, listFiles gives null and the caught exception makes this return false.
     */
    protected static boolean listQuaraZoFiles(List<String> files) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().toString()+"/QuaraZo");
            File[] fList = dir.listFiles();

            for (int i = 0; i < fList.length; i++) {
                int pos = fList[i].getName().lastIndexOf('.');
                if (pos > 0 && pos != (fList[i].getName().length() - 1)) { // If '.' is not the first or last character.
                    // Only the text after the last dot counts: take.2.MPY matches, notes.mpy.txt
                    // does not. Subfolders are not searched.
                    if(fList[i].getName().substring(pos+1).toLowerCase().equals("mpy")){
                        files.add(fList[i].getPath());
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored here so the static helpers can reach the application context.
        Instance = this;
    }


}
