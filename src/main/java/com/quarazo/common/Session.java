/*
 * Records one EEG session as a timeline of log entries, fed live through the EegSink callbacks or
 * rebuilt from a saved file. Raw samples, blinks and markers collect in buffers until the next
 * onEegData call bundles them with that second's readings into one LogEntry, while addEvent
 * appends playback and tracking events to the same list. save writes the session as JSON under a
 * name built from the user id and session date, then passes it to UploadService; the file
 * constructor reads it back. Timestamps in the file are offsets from mDate, so the session date
 * must be known before any entry is formatted or parsed. The log also yields downsampled attention
 * and meditation series, averages and a GPX export of markers and tracked locations.
 */
package com.quarazo.common;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Eeg.EegSink {
	/**
	 * Matches the hours:minutes:seconds.millis offsets from formatTimestamp; hours may run past
	 * two digits, and millis take three digits or four with a leading zero.
	 */
	private static final Pattern TimestampRegex = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)\\.(0?\\d\\d\\d)");

	private String mFileName;

	private String mTitle;

	private String mType;

	private Date mDate;

	public static final int SESSION_MYND_TOOL = 0;

	public static final int SESSION_MYND_TRAINING = 1;

	public static final int SESSION_MYND_TRACK_CAMERA = 2;

	public static final int SESSION_MYND_TRACK_GPS = 3;

	public static final int SESSION_MYND_TRACK_GPS_CAMERA = 4;

	public static final int SESSION_MYND_PLAY = 5;

	private int mSessionType;

	private String mReference;

	/**
	 * Attention and meditation pairs, one per one-second update, indexed by COLUMN_ATTENTION and
	 * COLUMN_MEDITATION; averages and downsampling read only this list.
	 */
	private List<int[]> mEegLog = new ArrayList<>();

	public static final String EVENT_PAUSE_TRACKING = "pauseTracking";

	public static final String EVENT_RESUME_TRACKING = "resumeTracking";

	public static final String EVENT_TRACKING_LOCATION = "trackingLocation";

	public static final String EVENT_PLAY_VIDEO = "playVideo";

	public static final String EVENT_PAUSE_VIDEO = "pauseVideo";

	public static final String EVENT_SEEK_VIDEO = "seekVideo";

	public static final String EVENT_PLAY_AUDIO = "playAudio";

	public static final String EVENT_PAUSE_AUDIO = "pauseAudio";

	public static final String EVENT_SEEK_AUDIO = "seekAudio";

	public static final int COLUMN_ATTENTION = 0;

	public static final int COLUMN_MEDITATION = 1;

	private List<LogEntry> mLog = new ArrayList<>();

	/**
	 * Raw samples received since the last onEegData; only the first mRawDataCount slots are live,
	 * and the array grows by doubling.
	 */
	private int[] mRawData = new int[128];

	private int mRawDataCount;

	/**
	 * Blinks and markers since the last onEegData; that call hands these lists to the new LogEntry
	 * and starts fresh ones, so they are never shared between entries.
	 */
	private List<Blink> mBlinks = new ArrayList<>();

	private List<Marker> mMarkers = new ArrayList<>();

	private static final String KEY_TITLE = "title";

	private static final String KEY_ONE_SECOND_UPDATE = "onesecondupdate";

	private static final String KEY_DATA = "data";

	private static final String KEY_RAW_DATA = "rawData";

	private static final String KEY_STRENGTH = "strength";

	private static final String KEY_MARKERS = "markers";

	private static final String KEY_BLINKS = "blinks";

	private static final String KEY_EVENT = "event";

	private static final String KEY_TYPE = "type";

	private static final String KEY_SESSION_TYPE = "sessionType";

	private static final String KEY_REFERENCE = "reference";

	private static final String KEY_EVENT_TYPE = "eventType";

	private static final String KEY_SEEK_TO_MS = "seekToMs";

	private static final String KEY_LOG = "log";

	private static final String KEY_TIMESTAMP = "timestamp";

	private static final String KEY_LATITUDE = "latitude";

	private static final String KEY_LONGITUDE = "longitude";

	private static final String KEY_ALTITUDE = "altitude";

	private static final String KEY_DATE = "date";

	private static final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK);

	private static final DecimalFormat coordinatesFormat = new DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	private static final DecimalFormat altitudeFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	public Session(String title, String type, Date date, int sessionType, String reference) {
		mTitle = title;
		mType = type;
		mDate = date;
		mSessionType = sessionType;
		mReference = reference;
	}

	/**
	 * Rebuilds a session from a file written by save; a bad schema, a missing key or a malformed
	 * timestamp ends in a JSONException or IOException.
	 */
	public Session(Context context, String fileName) throws IOException, JSONException {
		mFileName = fileName;

		StringBuilder sb = new StringBuilder();
		try (FileInputStream inputStream = context.openFileInput(mFileName)) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
		}

		// mDate must be set before the log loop, since parseTimestamp adds each stored offset to
		// it.
		JSONObject root = new JSONObject(sb.toString());
		mTitle = root.getString(KEY_TITLE);
		mType = root.getString(KEY_TYPE);
		mDate = new Date(Long.parseLong(root.getString(KEY_DATE)));
		mSessionType = root.getInt(KEY_SESSION_TYPE);
		mReference = root.getString(KEY_REFERENCE);

		JSONArray log = root.getJSONArray(KEY_LOG);
		for (int i = 0; i < log.length(); i++) {
			JSONObject entry = log.getJSONObject(i);
			// Each log element holds either a one-second update or an event; an element with
			// neither key is ignored.
			if (entry.has(KEY_ONE_SECOND_UPDATE)) {
				JSONObject o = entry.getJSONObject(KEY_ONE_SECOND_UPDATE);
				JSONArray data = o.getJSONArray(KEY_DATA);
				// Eleven values, the same count onEegData records: attention, meditation, signal
				// and eight band powers.
				if (data.length() != 11)
					throw new JSONException("Invalid schema (" + KEY_ONE_SECOND_UPDATE + ")");

				int[] dataInt = new int[data.length()];
				for (int j = 0; j < data.length(); j++)
					dataInt[j] = data.getInt(j);

				int[] rawDataInt;
				if (o.has(KEY_RAW_DATA)) {
					JSONArray rawData = o.getJSONArray(KEY_RAW_DATA);
					rawDataInt = new int[rawData.length()];
					for (int j = 0; j < rawDataInt.length; j++)
						rawDataInt[j] = rawData.getInt(j);
				} else
					rawDataInt = new int[0];

				List<Blink> blinksList = new ArrayList<>();
				if (o.has(KEY_BLINKS)) {
					JSONArray blinks = o.getJSONArray(KEY_BLINKS);
					for (int j = 0; j < blinks.length(); j++) {
						JSONObject b = blinks.getJSONObject(j);
						blinksList.add(new Blink(b.getInt(KEY_STRENGTH), parseTimestamp(b.getString(KEY_TIMESTAMP))));
					}
				}

				List<Marker> markersList = new ArrayList<>();
				if (o.has(KEY_MARKERS)) {
					JSONArray markers = o.getJSONArray(KEY_MARKERS);
					for (int j = 0; j < markers.length(); j++) {
						JSONObject m = markers.getJSONObject(j);
						// save() writes no coordinates for a marker without a location
						markersList.add(new Marker(m.has(KEY_LATITUDE) ? getLocation(m) : null, parseTimestamp(m.getString(KEY_TIMESTAMP))));
					}
				}

				// Rebuilds the attention and meditation pair that onEegData would have stored,
				// keeping mEegLog in step with the one-second entries.
				mEegLog.add(new int[] { dataInt[0], dataInt[1] });

				LogEntry e = new LogEntry(dataInt, rawDataInt, blinksList, markersList);
				e.timestamp = parseTimestamp(o.getString(KEY_TIMESTAMP));
				mLog.add(e);
			} else if (entry.has(KEY_EVENT)) {
				JSONObject o = entry.getJSONObject(KEY_EVENT);
				String eventType = o.getString(KEY_EVENT_TYPE);

				EventLog event;
				// A seekToMs key decides the class before the event type does, so any event
				// carrying it loads as a seek event.
				if (o.has(KEY_SEEK_TO_MS))
					event = new EventLogSeek(eventType, o.getInt(KEY_SEEK_TO_MS));
				else if (eventType.equals(EVENT_TRACKING_LOCATION))
					event = new EventLogTracking(getLocation(o));
				else
					event = new EventLog(eventType);

				LogEntry e = new LogEntry(event);
				e.timestamp = parseTimestamp(o.getString(KEY_TIMESTAMP));
				mLog.add(e);
			}
		}
	}

	/**
	 * Latitude, longitude and altitude are all required here; save() writes marker coordinates
	 * only when a location exists, so a marker without them is loaded without a location.
	 */
	private static Location getLocation(JSONObject o) throws JSONException {
		Location location = new Location("file");
		location.setLatitude(o.getDouble(KEY_LATITUDE));
		location.setLongitude(o.getDouble(KEY_LONGITUDE));
		location.setAltitude(o.getDouble(KEY_ALTITUDE));
		return location;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * The session date in epoch milliseconds doubles as the identifier, the same number used in
	 * getBaseFileName.
	 */
	public long getId() {
		return mDate.getTime();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getType() {
		return mType;
	}

	public Date getDate() {
		return mDate;
	}

	public int getSessionType() {
		return mSessionType;
	}

	public String getReference() {
		return mReference;
	}

	public List<int[]> getEegLog() {
		return mEegLog;
	}

	public List<LogEntry> getLog() {
		return mLog;
	}

	public static class SessionData {
		public int[] attention;
		public int[] meditation;
		public int[] zone;
	}

	/**
	 * Downsamples both columns to at most numDataPoints values and derives zone as their integer
	 * mean, so attention 70 and meditation 45 give zone 57.
	 */
	public SessionData getSessionData(int numDataPoints) {
		SessionData sessionData = new SessionData();

		sessionData.attention = downsampleLog(Session.COLUMN_ATTENTION, numDataPoints);
		sessionData.meditation = downsampleLog(Session.COLUMN_MEDITATION, numDataPoints);

		// Both series come from the same mEegLog and so match in length; trimming to the shorter
		// one keeps the zone loop inside both arrays.
		int maxDataLength = Math.min(sessionData.attention.length, sessionData.meditation.length);
		if (sessionData.attention.length != maxDataLength)
			sessionData.attention = Arrays.copyOf(sessionData.attention, maxDataLength);
		if (sessionData.meditation.length != maxDataLength)
			sessionData.meditation = Arrays.copyOf(sessionData.meditation, maxDataLength);

		sessionData.zone = new int[maxDataLength];
		for (int i = 0; i < sessionData.zone.length; i++)
			sessionData.zone[i] = (sessionData.attention[i] + sessionData.meditation[i]) / 2;
		return sessionData;
	}

	public String getBaseFileName() {
		return User.Instance.Id + "_" + mDate.getTime();
	}

	/**
	 * Sets mFileName to the base name plus ".session" before writing, so getFileName reflects the
	 * saved file afterwards; JSON and IO failures are printed, not thrown, and the upload call is
	 * then skipped.
	 */
	public void save(Context context) {
		try {
			mFileName = getBaseFileName() + ".session";

			try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(mFileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				JSONObject root = new JSONObject();
				root.put(KEY_TITLE, mTitle);
				root.put(KEY_TYPE, mType);
				root.put(KEY_DATE, Long.toString(mDate.getTime()));
				root.put(KEY_SESSION_TYPE, mSessionType);
				root.put(KEY_REFERENCE, mReference);

				// Write the header object without its closing brace and stream the log array after it
				String s = root.toString().trim();
				// Dropping the final '}' of the header lets the log array be appended as one more
				// key, giving {...,"log":[...]} without building the whole log as a single JSON
				// tree.
				writer.write(s.substring(0, s.length() - 1));
				writer.write(",\"");
				writer.write(KEY_LOG);
				writer.write("\":[");

				// Empty before the first written entry and "," after it, so entries skipped by the
				// continue below add no stray comma.
				String separator = "";

				for (LogEntry e : mLog) {
					JSONObject log = new JSONObject();
					if (e.oneSecondUpdate != null) {
						JSONObject json = new JSONObject();

						json.put(KEY_TIMESTAMP, formatTimestamp(e.timestamp));
						json.put(KEY_DATA, new JSONArray(e.oneSecondUpdate));
						json.put(KEY_RAW_DATA, new JSONArray(e.rawData));

						// Blinks and markers are written only when present; the loader treats
						// absent keys as empty lists.
						if (e.blinks != null && !e.blinks.isEmpty()) {
							List<JSONObject> blinks = new ArrayList<>();
							for (Blink b : e.blinks) {
								JSONObject blink = new JSONObject();
								blink.put(KEY_TIMESTAMP, formatTimestamp(b.timestamp));
								blink.put(KEY_STRENGTH, b.strength);
								blinks.add(blink);
							}
							json.put(KEY_BLINKS, new JSONArray(blinks));
						}

						if (e.markers != null && !e.markers.isEmpty()) {
							List<JSONObject> markers = new ArrayList<>();
							for (Marker m : e.markers) {
								JSONObject marker = new JSONObject();
								marker.put(KEY_TIMESTAMP, formatTimestamp(m.timestamp));
								if (m.location != null) {
									marker.put(KEY_LATITUDE, m.location.getLatitude());
									marker.put(KEY_LONGITUDE, m.location.getLongitude());
									marker.put(KEY_ALTITUDE, m.location.getAltitude());
								}
								markers.add(marker);
							}
							json.put(KEY_MARKERS, new JSONArray(markers));
						}

						log.put(KEY_ONE_SECOND_UPDATE, json);
					} else if (e.event != null) {
						JSONObject json = new JSONObject();
						json.put(KEY_TIMESTAMP, formatTimestamp(e.timestamp));
						e.event.toJson(json);
						log.put(KEY_EVENT, json);
					} else {
						continue;
					}

					writer.write(separator);
					writer.write(log.toString());
					separator = ",";
				}
				writer.write("]}");
			}

			UploadService.uploadFile(context, mFileName);
		} catch (JSONException | IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * When the log has no more entries than requested, the column is copied unchanged; otherwise
	 * the first and last samples are kept and the points between are interpolated.
	 */
	private int[] downsampleLog(int dataIndex, int numDataPoints) {
		int[] data;
		if (mEegLog.size() <= numDataPoints) {
			data = new int[mEegLog.size()];
			for (int i = 0; i < mEegLog.size(); i++)
				data[i] = mEegLog.get(i)[dataIndex];
		} else {
			data = new int[numDataPoints];

			// Linear interpolation between neighbouring samples
			int f = numDataPoints - 1;
			// As i stays below f, first+1 never passes the last index; with numDataPoints of one
			// the loop does not run and the only point is the last sample.
			for (int i = 0; i != f; i++) {
				int first = ((mEegLog.size() - 1) * i) / f;
				int mod = ((mEegLog.size() - 1) * i) % f;
				data[i] = (mod * mEegLog.get(first + 1)[dataIndex] + (f - mod) * mEegLog.get(first)[dataIndex]) / f;
			}
			data[f] = mEegLog.get(mEegLog.size() - 1)[dataIndex];
		}
		return data;
	}

	/**
	 * Formats an offset from the session start, so a date 3723045 ms after mDate gives
	 * "01:02:03.045"; hours are not wrapped at 24.
	 */
	private String formatTimestamp(Date date) {
		long diff = date.getTime() - mDate.getTime();
		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		int msOffset = (int) (diff % 1000);
		int secOffset = (int) (seconds % 60);
		int minOffset = (int) (minutes % 60);
		// ASCII digits whatever the device locale, as parseTimestamp reads them
		return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", hours, minOffset, secOffset, msOffset);
	}

	/**
	 * Inverts formatTimestamp: "01:02:03.045" gives (1*3600 + 2*60 + 3)*1000 + 45 = 3723045 ms
	 * added to mDate; text the regex rejects raises an IOException.
	 */
	private Date parseTimestamp(String ts) throws IOException {
		Matcher m = TimestampRegex.matcher(ts);
		if (!m.matches())
			throw new IOException("Invalid timestamp " + ts);

		long offset = (Integer.parseInt(m.group(1)) * 60 * 60 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4));
		return new Date(mDate.getTime() + offset);
	}

	public void addEvent(EventLog e) {
		mLog.add(new LogEntry(e));
	}

	/**
	 * Null until calculateAverages runs, marking the averages as not yet computed; both getters
	 * test this field, since calculateAverages sets both values together.
	 */
	private Integer mAvgAttention;

	private int mAvgMeditation;

	/**
	 * Computed lazily on the first call; the values then stay as they are until calculateAverages
	 * is called again, even if more data arrives.
	 */
	public int getAvgAttention() {
		if (mAvgAttention == null)
			calculateAverages();
		return mAvgAttention;
	}

	public int getAvgMeditation() {
		if (mAvgAttention == null)
			calculateAverages();
		return mAvgMeditation;
	}

	/**
	 * Sums in long and divides with integer truncation, so readings 50, 51 and 52 give 51; an
	 * empty log gives 0 for both.
	 */
	public void calculateAverages() {
		long sumAttention = 0;
		long sumMeditation = 0;

		for (int[] e : mEegLog) {
			sumAttention += e[COLUMN_ATTENTION];
			sumMeditation += e[COLUMN_MEDITATION];
		}

		if (mEegLog.size() > 0) {
			mAvgAttention = (int) (sumAttention / mEegLog.size());
			mAvgMeditation = (int) (sumMeditation / mEegLog.size());
		} else
			mAvgAttention = mAvgMeditation = 0;
	}

	/**
	 * The marker joins the pending list and becomes part of the next one-second entry when
	 * onEegData runs.
	 */
	public void addMarker(Location location) {
		mMarkers.add(new Marker(location));
	}

	public void addLocation(Location location) {
		addEvent(new Session.EventLogTracking(location));
	}

	/**
	 * Waypoints are written in one pass and track segments in a second, as GPX 1.1 places wpt
	 * elements before trk elements; IO failures are printed, not thrown.
	 */
	public void createGpx(File file) {
		try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
			writer.print("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"MyndTrack\">");

			for (LogEntry e : mLog) {
				if (e.markers == null)
					continue;

				for (Marker m : e.markers) {
					// A waypoint needs coordinates, so a marker added without a location is left out
					if (m.location == null)
						continue;
					writer.print("<wpt lat=\"");
					writer.print(coordinatesFormat.format(m.location.getLatitude()));
					writer.print("\" lon=\"");
					writer.print(coordinatesFormat.format(m.location.getLongitude()));
					writer.print("\">");
					writer.print("<time>");
					// A waypoint carries the time of its containing log entry, not the marker's
					// own timestamp.
					writer.print(iso8601.format(e.timestamp));
					writer.print("</time>");
					writer.print("<ele>");
					writer.print(altitudeFormat.format(m.location.getAltitude()));
					writer.print("</ele>");
					writer.print("</wpt>");
				}
			}

			// Resume opens a track, pause closes it, and a location arriving while closed opens
			// one, so each pause and resume run becomes its own trk element named after the
			// session title.
			boolean tracking = false;
			for (LogEntry e : mLog) {
				if (e.event == null)
					continue;

				if (e.event.type.equals(EVENT_RESUME_TRACKING)) {
					if (!tracking) {
						writer.print("<trk>");
						writer.print("<name>");
						writer.print(escapeXml(mTitle));
						writer.print("</name>");
						writer.print("<trkseg>");
						tracking = true;
					}
				} else if (e.event.type.equals(EVENT_PAUSE_TRACKING)) {
					if (tracking) {
						writer.print("</trkseg>");
						writer.print("</trk>");
						tracking = false;
					}
				} else if (e.event.type.equals(EVENT_TRACKING_LOCATION)) {
					if (!tracking) {
						writer.print("<trk>");
						writer.print("<name>");
						writer.print(escapeXml(mTitle));
						writer.print("</name>");
						writer.print("<trkseg>");
						tracking = true;
					}

					Location l = ((EventLogTracking) e.event).location;
					writer.print("<trkpt lat=\"");
					writer.print(coordinatesFormat.format(l.getLatitude()));
					writer.print("\" lon=\"");
					writer.print(coordinatesFormat.format(l.getLongitude()));
					writer.print("\">");
					writer.print("<time>");
					writer.print(iso8601.format(e.timestamp));
					writer.print("</time>");
					writer.print("<ele>");
					writer.print(altitudeFormat.format(l.getAltitude()));
					writer.print("</ele>");
					writer.print("</trkpt>");
				}
			}
			// Closes a track still open at the end of the log, so a session that was never paused
			// still yields well-formed GPX.
			if (tracking)
				writer.print("</trkseg></trk>");

			writer.print("</gpx>");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma) {
		mEegLog.add(new int[] { attention, meditation });
		// Copies only the filled prefix of mRawData, so an empty second yields a zero-length array
		// and the buffer can be reused right away.
		mLog.add(new LogEntry(new int[] { attention, meditation, signal, delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma }, Arrays.copyOfRange(mRawData, 0, mRawDataCount), mBlinks, mMarkers));
		mRawDataCount = 0;
		mBlinks = new ArrayList<>();
		mMarkers = new ArrayList<>();
	}

	@Override
	public void onEegRawData(int value) {
		// Doubles capacity when full, so the 129th sample of a second grows the array from 128 to
		// 256; the larger array is kept for later seconds.
		if (mRawDataCount >= mRawData.length) {
			int[] newArray = new int[mRawData.length * 2];
			System.arraycopy(mRawData, 0, newArray, 0, mRawData.length);
			mRawData = newArray;
		}

		mRawData[mRawDataCount++] = value;
	}

	@Override
	public void onEegQuality(int quality) {
		// not used
	}

	@Override
	public void onBlink(int blinkStrength) {
		mBlinks.add(new Blink(blinkStrength));
	}

	private static String escapeXml(String s) {
		// Replacing '&' first keeps the ampersands of the entities added next from being escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Either a one-second EEG update with its raw samples, blinks and markers, or a single event;
	 * save writes whichever field is set, checking the update first.
	 */
	public static class LogEntry {
		/**
		 * Defaults to the time of construction, which is the recording time for live entries; the
		 * loader overwrites it with the parsed offset.
		 */
		public Date timestamp = new Date();

		public int[] oneSecondUpdate;

		public int[] rawData;

		public List<Blink> blinks;

		public List<Marker> markers;

		public EventLog event;

		public LogEntry(EventLog e) {
			event = e;
		}

		public LogEntry(int[] oneSecondUpdate, int[] rawData, List<Blink> blinks, List<Marker> markers) {
			this.oneSecondUpdate = oneSecondUpdate;
			this.rawData = rawData;
			// Empty lists are stored as null, and save and createGpx both test for null before
			// reading them.
			this.blinks = blinks.isEmpty() ? null : blinks;
			this.markers = markers.isEmpty() ? null : markers;
		}
	}

	public static class EventLog {
		public String type;

		public EventLog(String type) {
			this.type = type;
		}

		/**
		 * Subclasses call this first and then add their own keys, so every event records its type
		 * alongside its data.
		 */
		public void toJson(JSONObject json) throws JSONException {
			json.put(KEY_EVENT_TYPE, type);
		}
	}

	public static class EventLogSeek extends EventLog {
		public int seekToMs;

		public EventLogSeek(String type, int seekToMs) {
			super(type);
			this.seekToMs = seekToMs;
		}

		@Override
		public void toJson(JSONObject json) throws JSONException {
			super.toJson(json);
			json.put(KEY_SEEK_TO_MS, seekToMs);
		}
	}

	public static class EventLogTracking extends EventLog {
		public Location location;

		/**
		 * The type is fixed to trackingLocation, which is the value the loader and createGpx test
		 * to recognise location events.
		 */
		public EventLogTracking(Location location) {
			super(EVENT_TRACKING_LOCATION);
			this.location = location;
		}

		@Override
		public void toJson(JSONObject json) throws JSONException {
			super.toJson(json);
			json.put(KEY_LATITUDE, location.getLatitude());
			json.put(KEY_LONGITUDE, location.getLongitude());
			json.put(KEY_ALTITUDE, location.getAltitude());
		}
	}

	public static class Blink {
		int strength;

		public Date timestamp;

		/**
		 * Timestamped at the moment the sink reports the blink, so blinks within one second keep
		 * their own times.
		 */
		public Blink(int strength) {
			this.strength = strength;
			timestamp = new Date();
		}

		public Blink(int strength, Date timestamp) {
			this.strength = strength;
			this.timestamp = timestamp;
		}
	}

	public static class Marker {
		public Location location;

		public Date timestamp;

		public Marker(Location location) {
			this.location = location;
			timestamp = new Date();
		}

		public Marker(Location location, Date timestamp) {
			this.location = location;
			this.timestamp = timestamp;
		}
	}
}
