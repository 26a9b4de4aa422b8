/*
 * Reads a byte stream from a Bluetooth RFCOMM socket, a serial device opened through Native, or a
 * caller's InputStream, splits it into checksummed packets and passes the decoded values to a
 * TgStreamHandler. connect() opens the link, on a background thread for Bluetooth, and every state
 * change goes through setState to the handler. start() then runs a read thread that feeds each
 * block of bytes to the current StreamParser and, while recording, also copies the block to a
 * buffered record file. Calls are expected in the order connect, start, then stop and close, which
 * tear down the read thread, the recording and the link; connectAndStart chains connect and start.
 * Two static methods start and stop a separate logcat process that writes to external storage.
 */
package com.obrozo.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.util.Log;

import com.obrozo.connection.DataType.MindDataType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * State codes sent to onStatesChanged come from the log messages and calls below: connect() names
 * 1 and 2 STATE_CONNECTING and STATE_CONNECTED, 3 is STATE_WORKING and 4 is STATE_STOPED. close
 * reports 5 and the end of a file read reports 6. Recording start and stop report 7 and 8, a data
 * timeout reports 9, a failed connect reports 100 and a read error reports 101.
 */
public class TgStreamReader {
   /**
    * These are the codes for onRecordFail.
    */
   public static final int RECORD_ERROR_FILE_PATH_NOT_READY = 1;
   public static final int RECORD_ERROR_READ_THREAD_NOT_WORKING = 2;
   public static final int RECORD_ERROR_RECORD_IS_ALREADY_WORKING = 3;
   public static final int RECORD_ERROR_RECORD_OPEN_FILE_FAILED = 4;
   /**
    * The well-known Serial Port Profile UUID; both connect threads create their RFCOMM sockets
    * against it.
    */
   private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
   private boolean logEnabled = false;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   private BluetoothAdapter bluetoothAdapter = null;
   private BluetoothSocket bluetoothSocket = null;
   private BluetoothDevice bluetoothDevice = null;
   /**
    * Set to true only by the BluetoothDevice constructor; it makes connect() use
    * DeviceConnectThread instead of trying every bonded device.
    */
   private boolean deviceMode = false;
   private FileDescriptor fileDescriptor = null;
   private CancelableThread readThread;
   private CancelableThread connectThread;
   /**
    * Starts at 0, which connect() treats as never opened, so the first connect skips the stop and
    * close teardown.
    */
   private int state = 0;
   private TgStreamHandler handler = null;
   /**
    * Stays null until connect() or setParser runs; connect only fills it when it is null, so a
    * parser chosen with setParser beforehand is kept.
    */
   private StreamParser parser;
   private OutputStream recordStream = null;
   /**
    * recording is written by caller threads and read on StreamReadThread. startAfterConnect is set
    * by connectAndStart and cleared on the connect thread, which is why both are volatile.
    */
   private volatile boolean recording = false;
   private volatile boolean startAfterConnect = false;
   private String serialPath;
   /**
    * The longest silence StreamReadThread allows before it reports 9 and ends; the default is 5
    * seconds.
    */
   private long getDataTimeoutMs = 5000L;
   /**
    * FileReadThread reads at most readBlockSize bytes per pass and then sleeps readDelayMs. With
    * the defaults this is 8 bytes every 2 ms, so at most about 4000 bytes per second.
    */
   private int readBlockSize = 8;
   private int readDelayMs = 2;
   /**
    * These byte sequences are sent unchanged by sendCommandtoDevice from the MWM15 methods.
    */
   private byte[] filter50HzCommand = new byte[]{-86, -86, 2, -68, 1, 66};
   private byte[] filter60HzCommand = new byte[]{-86, -86, 2, -68, 2, 65};
   private byte[] readFilterCommand = new byte[]{-86, -86, 2, -68, 3, 64};
   /**
    * 0 means a caller's InputStream, 1 means Bluetooth and 2 means a serial path; start, connect,
    * connectAndStart and close branch on it.
    */
   private int connectionType;
   /**
    * Static, so only one console log process exists per process;
    * redirectConsoleLogToDocumentFolder does nothing while it is set.
    */
   static Process consoleLogProcess = null;

   /**
    * With only an adapter, connect() runs BondedConnectThread, which tries each bonded device in
    * turn.
    */
   public TgStreamReader(BluetoothAdapter bluetoothAdapter, TgStreamHandler handler) {
      this.bluetoothAdapter = bluetoothAdapter;
      this.handler = handler;
      this.connectionType = 1;
   }

   public TgStreamReader(BluetoothDevice bluetoothDevice, TgStreamHandler handler) {
      this.bluetoothDevice = bluetoothDevice;
      this.handler = handler;
      this.connectionType = 1;
      this.deviceMode = true;
   }

   /**
    * A stream reader reports connected as soon as connect() runs and is read by FileReadThread.
    * outputStream is never set for it, so device commands are dropped with a log message.
    */
   public TgStreamReader(InputStream inputStream, TgStreamHandler handler) {
      this.inputStream = inputStream;
      this.handler = handler;
      this.connectionType = 0;
   }

   /**
    * The path is opened only in connect(), through Native.SerialJNI_open.
    */
   public TgStreamReader(String serialPath, TgStreamHandler handler) {
      this.serialPath = serialPath;
      this.handler = handler;
      this.connectionType = 2;
   }

   public static String getVersion() {
      return "1.2.0";
   }

   /**
    * Values outside 0 to 101 are stored as 101, but the handler still receives newState exactly as
    * passed. For example, setState(150) stores 101 and reports 150.
    */
   private synchronized void setState(int newState) {
      if(newState <= 101 && newState >= 0) {
         this.state = newState;
      } else {
         this.state = 101;
      }

      if(this.handler != null) {
         this.handler.onStatesChanged(newState);
      }

   }

   /**
    * Errors are always logged; debug messages appear only between startLog() and stopLog().
    */
   private void logMessage(String tag, String message, boolean error) {
      if(error) {
         Log.e(tag, message);
      } else if(this.logEnabled) {
         Log.d(tag, message);
      }

   }

   /**
    * Opens a timestamped record file under the obrozo folder on external storage and makes it the
    * current recordStream. The mkdirs result is not checked; a missing folder shows up as the
    * IOException below, which is reported as RECORD_ERROR_RECORD_OPEN_FILE_FAILED.
    */
   private void createRecordFile() {
      String dirPath = Environment.getExternalStorageDirectory().getPath() + "/obrozo";
      File file = new File(dirPath);
      if(!file.exists()) {
         file.mkdirs();
      }

      Date date = new Date();
      String day = String.format("%tF", date);
      String hour = String.format("%tH", date);
      String minute = String.format("%tM", date);
      String second = String.format("%tS", date);
      // The name is built from the day (%tF), hour, minute and second joined by dashes. Two files
      // opened within the same second get the same name, and FileOutputStream truncates the
      // earlier one.
      File recordFile = new File(dirPath + "/" + day + "-" + hour + "-" + minute + "-" + second + "-RawPackageRecording.txt");

      try {
         // An open record file is flushed and closed before the new one replaces it.
         if(this.recordStream != null) {
            this.recordStream.flush();
            this.recordStream.close();
            this.recordStream = null;
         }

         // Writes are buffered in 100 KB; bytes reach the disk on a full buffer or when
         // stopRecordRawData flushes.
         this.recordStream = new BufferedOutputStream(new FileOutputStream(recordFile), 102400);
      } catch (IOException e) {
         if(this.handler != null) {
            this.handler.onRecordFail(RECORD_ERROR_RECORD_OPEN_FILE_FAILED);
         }

         this.logMessage("TgStreamReader", "setRecordStreamFilePath error: " + e.toString(), true);
         e.printStackTrace();
      }

   }

   /**
    * The field is nulled even if close throws, so isBTConnected returns false afterwards either
    * way.
    */
   private void closeSocket() {
      if(this.bluetoothSocket != null) {
         try {
            this.bluetoothSocket.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.bluetoothSocket = null;
      }

   }

   /**
    * Starts a logcat process that writes this device's log to a timestamped file under
    * obrozo/Console_log on external storage. It first scans the ps output for logcat processes
    * left running. Calling it again does nothing until stopConsoleLog or closeLogStream clears
    * consoleLogProcess.
    */
   public static void redirectConsoleLogToDocumentFolder() {
      Log.d("TgStreamReader", "redirectConsoleLogToDocumentFolder called ");
      if(consoleLogProcess != null) {
         return;
      }

      Process process = null;

      try {
         // exec runs no shell, so ps is run alone; the loop below picks the logcat rows.
         process = Runtime.getRuntime().exec(new String[] { "ps" });
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         // The header row of ps is read here, so the loop sees only process rows.
         Log.d("TgStreamReader", "First line: " + reader.readLine());

         for(; ; ) {
            String line = reader.readLine();

            if(line == null) {
               break;
            }

            Log.d("TgStreamReader", "found one: " + line);
            // The code treats column 1 as the pid, column 2 as the parent pid and column 8 as the
            // process name. A row with fewer than nine fields throws
            // ArrayIndexOutOfBoundsException, which the general catch takes, ending the scan.
            String[] columns = line.split("\\s+");
            // kill logcat processes whose parent pid is 1
            if("logcat".equals(columns[8])) {
               int parentPid = Integer.parseInt(columns[2]);
               if(parentPid == 1) {
                  android.os.Process.killProcess(Integer.parseInt(columns[1]));
               }
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The ps process is destroyed whether or not the scan finished.
         if(process != null) {
            process.destroy();
         }

      }

      String storageState = Environment.getExternalStorageState();
      if(!Environment.MEDIA_MOUNTED.equals(storageState)) {
         Log.e("TgStreamReader", "can\'t find sdcard, redirectConsoleLogToDocumentFolder failed");
      } else {
         Log.i("TgStreamReader", "Write file in external storage");
         File logDir = new File(Environment.getExternalStorageDirectory() + "/obrozo/Console_log/");
         if(!logDir.exists()) {
            logDir.mkdirs();
         }

         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
         Date date = new Date();
         String timestamp = dateFormat.format(date);
         String fileName = timestamp + ".txt";
         File file = new File(logDir, fileName);

         try {
            // When the target file is new, logcat -c clears the log buffer first so the file
            // starts without older entries. Its Process reference is replaced by the next exec.
            if(!file.exists()) {
               consoleLogProcess = Runtime.getRuntime().exec("logcat -c");
            }

            consoleLogProcess = Runtime.getRuntime().exec("logcat -v time -f " + file.getAbsolutePath());
            // One shutdown hook is added for each log started here.
            Runtime.getRuntime().addShutdownHook(new ReaderShutdownThread());
         } catch (IOException e) {
            e.printStackTrace();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Destroys the logcat process and clears the field, which lets
    * redirectConsoleLogToDocumentFolder start a new log.
    */
   public static void stopConsoleLog() {
      if(consoleLogProcess != null) {
         consoleLogProcess.destroy();
         consoleLogProcess = null;
      }

   }

   /**
    * Closes the console log's stream, if one is given, and forgets the log process.
    */
   static void closeLogStream(Closeable stream) {
      if(stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // The field is cleared even when stream is null, so a new console log can be started
      // afterwards.
      consoleLogProcess = null;
   }

   /**
    * The device's reply, if any, arrives as a code 188 row, which DefaultParser delivers to the
    * handler as code 134.
    */
   public void MWM15_getFilterType() {
      this.logMessage("TgStreamReader", "MWM15_ReadFilterHZ: send command", false);
      this.sendCommandtoDevice(this.readFilterCommand);
   }

   /**
    * Any filter type other than the 50 Hz and 60 Hz ones, including null, sends nothing.
    */
   public void MWM15_setFilterType(MindDataType.FilterType filterType) {
      if(filterType == MindDataType.FilterType.FILTER_50HZ) {
         this.logMessage("TgStreamReader", "MWM15_SetFilter50HZ: send command", false);
         this.sendCommandtoDevice(this.filter50HzCommand);
      } else if(filterType == MindDataType.FilterType.FILTER_60HZ) {
         this.logMessage("TgStreamReader", "MWM15_SetFilter60HZ: send command", false);
         this.sendCommandtoDevice(this.filter60HzCommand);
      }

   }

   /**
    * Only DeviceConnectThread reads bluetoothDevice, and it is used only when deviceMode is true.
    * A reader built from an adapter ignores this change, and the new device is used at the next
    * connect().
    */
   public void changeBluetoothDevice(BluetoothDevice bluetoothDevice) {
      this.bluetoothDevice = bluetoothDevice;
   }

   /**
    * Stops the read thread and any recording unless already stopped (state 4), releases the link
    * for its connection type and reports 5. After this, connect() can be called again.
    */
   public void close() {
      if(this.state != 4) {
         this.stop();
      }

      if(this.connectionType == 1) {
         if(this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
         }

         this.closeSocket();
      } else if(this.connectionType == 2) {
         Native.SerialJNI_close();
      }

      // For a stream reader, this drops the stream given to the constructor, so a later connect()
      // reports 100.
      this.inputStream = null;
      this.outputStream = null;
      this.setState(5);
   }

   /**
    * Opens the link for the current connection type and reports 1, then 2 on success or 100 on
    * failure. For Bluetooth, the outcome is reported later from the connect thread, and this
    * method returns as soon as that thread starts.
    */
   public void connect() {
      this.logMessage("TgStreamReader", "connect() called", false);
      if(this.parser == null) {
         this.parser = new TgStreamReader.DefaultParser(this.handler);
      }

      // In states 1 and 2 a connection is already under way or open, so the call only logs and
      // returns.
      if(this.state != 1 && this.state != 2) {
         if(this.state == 3) {
            this.logMessage("TgStreamReader", "connect(): current state is STATE_WORKING, have to close it first", false);
            this.stop();
            this.close();

            try {
               // The one-second pause after tearing down a working link gives it time to close
               // before the new attempt begins.
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } else if(this.state != 0) {
            // Any other earlier state, such as 4, 5, 100 or 101, is torn down the same way,
            // without the pause.
            this.stop();
            this.close();
         }

         this.setState(1);
         if(this.connectionType == 0) {
            if(this.inputStream != null) {
               this.setState(2);
            } else {
               this.setState(100);
            }

            return;
         }

         if(this.connectionType == 1) {
            if(this.deviceMode) {
               // connectThread is kept so that close() can cancel an attempt still in progress.
               this.connectThread = new TgStreamReader.DeviceConnectThread();
            } else {
               this.connectThread = new TgStreamReader.BondedConnectThread();
            }

            this.connectThread.start();
            return;
         }

         if(this.connectionType == 2) {
            this.fileDescriptor = Native.SerialJNI_open(this.serialPath);
            if(this.fileDescriptor != null) {
               this.setState(2);
               // Both streams wrap the same descriptor, so reads and commands share one serial
               // port.
               this.inputStream = new FileInputStream(this.fileDescriptor);
               this.outputStream = new FileOutputStream(this.fileDescriptor);
            } else {
               this.setState(100);
            }

            return;
         }

         // This is reached only for a connectionType outside 0 to 2, which none of the
         // constructors set.
         this.logMessage("TgStreamReader", "Unsupport connection type!", false);
         return;
      }

      this.logMessage("TgStreamReader", "connect(): current state is STATE_CONNECTING or STATE_CONNECTED just return", false);
   }

   /**
    * For Bluetooth, connect() returns before the socket is up, so the flag makes the connect
    * thread call start() after it reports 2. The other types connect synchronously, so start() can
    * run right away; if connect reported 100, start only logs an error.
    */
   public void connectAndStart() {
      if(this.connectionType == 1) {
         this.startAfterConnect = true;
         this.connect();
      } else if(this.connectionType == 0 || this.connectionType == 2) {
         this.connect();
         this.start();
      }

   }

   /**
    * The socket field is set as soon as a socket is created, before its connect() succeeds. This
    * can therefore return true during a connection attempt, and false again once a failed attempt
    * closes it.
    */
   public boolean isBTConnected() {
      return this.bluetoothSocket != null;
   }

   /**
    * Exceptions from the write are caught and logged as errors, so callers get no signal that a
    * command failed.
    */
   public void sendCommandtoDevice(byte[] command) {
      try {
         if(this.outputStream != null) {
            this.outputStream.write(command);
         } else {
            this.logMessage("TgStreamReader", "sendCommandtoDevice failed, outputStream is null", false);
         }
      } catch (Exception e) {
         this.logMessage("TgStreamReader", "sendCommandtoDevice Error: " + e.toString(), true);
      }

   }

   /**
    * For example, 3 seconds is stored as 3000 ms. StreamReadThread reads the value on every idle
    * poll, so a change also affects a read already running.
    */
   public void setGetDataTimeOutTime(int seconds) {
      this.getDataTimeoutMs = seconds * 1000L;
   }

   /**
    * Passing i == 2048 selects the 128-byte ChampionParser, and any other value selects the
    * 64-byte one. A null or PARSER_TYPE_DEFAULT type selects DefaultParser. The new parser starts
    * with empty frame state, so a packet in progress is lost.
    */
   public void setParser(TgStreamReader.ParserType parserType, int i) {
      if(parserType == TgStreamReader.ParserType.PARSER_TYPE_CHAMPION) {
         if(i == 2048) {
            this.parser = new TgStreamReader.ChampionParser(this.handler, 2048);
         } else {
            this.parser = new TgStreamReader.ChampionParser(this.handler);
         }
      } else {
         this.parser = new TgStreamReader.DefaultParser(this.handler);
      }

   }

   /**
    * This is read by FileReadThread on every pass; a larger value makes it allocate a bigger
    * buffer.
    */
   public void setReadFileBlockSize(int blockSize) {
      this.readBlockSize = blockSize;
   }

   /**
    * This is the sleep in milliseconds between FileReadThread passes, read on every pass.
    */
   public void setReadFileDelay(int delayMs) {
      this.readDelayMs = delayMs;
   }

   /**
    * null selects the default obrozo directory on external storage.
    */
   public void setRecordStreamFilePath(String path) {
      if(path == null) {
         this.createRecordFile();
      } else {
         File file = new File(path);
         if(!file.exists()) {
            file.mkdirs();
         }

         Date date = new Date();
         String day = String.format("%tF", date);
         String hour = String.format("%tH", date);
         String minute = String.format("%tM", date);
         String second = String.format("%tS", date);
         // The file gets the same timestamp name as createRecordFile, but inside the given
         // directory.
         File recordFile = new File(path, day + "-" + hour + "-" + minute + "-" + second + "-RawPackageRecording.txt");

         try {
            if(this.recordStream != null) {
               this.recordStream.flush();
               this.recordStream.close();
               this.recordStream = null;
            }

            this.recordStream = new BufferedOutputStream(new FileOutputStream(recordFile), 102400);
         } catch (IOException e) {
            // Unlike createRecordFile, a failure here only logs. If recordStream is left null,
            // startRecordRawData later opens a default file instead.
            this.logMessage("TgStreamReader", "setRecordStreamFilePath error: " + e.toString(), true);
            e.printStackTrace();
         }
      }

   }

   public void setTgStreamHandler(TgStreamHandler handler) {
      this.handler = handler;
      // A parser made before this reports to the new handler too.
      if(this.parser instanceof TgStreamReader.DefaultParser) {
         ((TgStreamReader.DefaultParser)this.parser).handler = handler;
      } else if(this.parser instanceof TgStreamReader.ChampionParser) {
         ((TgStreamReader.ChampionParser)this.parser).handler = handler;
      }
   }

   /**
    * This is accepted only in states 2 and 4. Stream readers get FileReadThread and Bluetooth or
    * serial readers get StreamReadThread; either one reports 3 once it runs.
    */
   public void start() {
      if(this.state != 2 && this.state != 4) {
         this.logMessage("TgStreamReader", "start() called error: current state is not STATE_CONNECTED or STATE_STOPED", true);
      } else {
         if(this.connectionType == 0) {
            this.readThread = new TgStreamReader.FileReadThread();
         } else if(this.connectionType == 1 || this.connectionType == 2) {
            this.readThread = new TgStreamReader.StreamReadThread();
         }

         // Maximum priority keeps the polling loops close to the incoming data.
         this.readThread.setPriority(Thread.MAX_PRIORITY);
         this.readThread.start();
      }

   }

   public void startLog() {
      this.logEnabled = true;
   }

   /**
    * Requires a running read thread and opens a record file when none is open yet. The bytes reach
    * the file only through StreamReadThread, which checks recording on each block it reads.
    */
   public void startRecordRawData() {
      if(this.readThread == null) {
         this.logMessage("TgStreamReader", "startRecordRawData() called error: no read raw data thread", false);
         if(this.handler != null) {
            this.handler.onRecordFail(RECORD_ERROR_READ_THREAD_NOT_WORKING);
         }

      } else {
         if(this.recording) {
            this.logMessage("TgStreamReader", "startRecordRawData() called error:  already stated", false);
            if(this.handler != null) {
               this.handler.onRecordFail(RECORD_ERROR_RECORD_IS_ALREADY_WORKING);
            }
         } else {
            this.logMessage("TgStreamReader", "Start Record: ", false);
            if(this.recordStream == null) {
               this.createRecordFile();
               // When the file cannot be opened, createRecordFile has already reported
               // RECORD_ERROR_RECORD_OPEN_FILE_FAILED, and the handler then also gets this one.
               if(this.recordStream == null) {
                  if(this.handler != null) {
                     this.handler.onRecordFail(RECORD_ERROR_FILE_PATH_NOT_READY);
                  }

                  return;
               }
            }

            // Setting recording last means the read thread never sees it true while recordStream
            // is still null.
            this.recording = true;
            this.setState(7);
         }

      }
   }

   /**
    * The read thread is asked to end through cancel(); both read loops check isCanceled().
    * Stopping also ends any recording, so the record file is flushed and closed before 4 is
    * reported.
    */
   public void stop() {
      if(this.readThread != null) {
         this.readThread.cancel();
         this.readThread = null;
      }

      if(this.recording) {
         this.stopRecordRawData();
      }

      this.setState(4);
   }

   public void stopLog() {
      this.logEnabled = false;
   }

   public void stopRecordRawData() {
      if(!this.recording) {
         this.logMessage("TgStreamReader", "stopRecordRawData error: recording has not stated yet", false);
      } else {
         this.logMessage("TgStreamReader", "Stop Record.", false);
         // recording is cleared before the stream is closed so that the read thread stops writing
         // to it. recordStream is nulled, so the next recording opens a fresh file.
         this.recording = false;
         this.setState(8);
         if(this.recordStream != null) {
            try {
               this.recordStream.flush();
               this.recordStream.close();
               this.recordStream = null;
            } catch (IOException e) {
               this.logMessage("TgStreamReader", "stopRecordRawData error: " + e.toString(), true);
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Carries one checksum-verified Champion payload to the handler as the object argument of
    * onDataReceived with code 128.
    */
   public class ChampionData implements Serializable {
      private byte[] data;

      /**
       * Copies the first length bytes, so a later packet overwriting the parser's buffer leaves
       * this object unchanged. A length above bytes.length throws.
       */
      public ChampionData(byte[] bytes, int length) {
         this.data = new byte[length];
         System.arraycopy(bytes, 0, this.data, 0, length);
      }

      /**
       * Returns the stored array itself, so a caller that changes it changes what every holder
       * sees.
       */
      public byte[] getData() {
         return this.data;
      }
   }

   /**
    * Tries the adapter's bonded devices one after another until one RFCOMM socket connects. It
    * then takes the socket's streams and reports 2, or reports 100 if none connected.
    */
   private final class BondedConnectThread extends CancelableThread {
      /**
       * The bonded set is read when the thread object is built in connect(), not when run starts.
       */
      private Set<BluetoothDevice> bondedDevices = TgStreamReader.this.bluetoothAdapter.getBondedDevices();

      public BondedConnectThread() {
      }

      @Override
      public final void run() {
         // With no bonded devices the thread only logs. The state stays at 1 and startAfterConnect
         // is not cleared.
         if(this.bondedDevices.isEmpty()) {
            TgStreamReader.this.logMessage("TgStreamReader", "There is no bonded device!", true);
         } else {
            // Discovery is cancelled first because an ongoing discovery slows down RFCOMM
            // connections.
            if(TgStreamReader.this.bluetoothAdapter.isDiscovering()) {
               TgStreamReader.this.bluetoothAdapter.cancelDiscovery();
            }

            setCanceled(false);
            markRunning();

            for(BluetoothDevice device : this.bondedDevices) {
               try {
                  TgStreamReader.this.bluetoothSocket = device.createRfcommSocketToServiceRecord(TgStreamReader.sppUuid);
                  TgStreamReader.this.logMessage("TgStreamReader", "build socket: " + TgStreamReader.this.bluetoothSocket.toString(), false);
               } catch (Exception exception) {
                  TgStreamReader.this.logMessage("TgStreamReader", "build socket: " + exception.toString(), false);
                  continue;
               }

               TgStreamReader.this.logMessage("TgStreamReader", "before socket connect ", false);

               try {
                  TgStreamReader.this.bluetoothSocket.connect();
                  TgStreamReader.this.logMessage("TgStreamReader", "connected device: " + device.getName() + ", " + device.getAddress(), false);
               } catch (Exception exception) {
                  TgStreamReader.this.logMessage("TgStreamReader", "socket connect error: " + exception.toString(), false);
                  TgStreamReader.this.closeSocket();
                  continue;
               }
               // The first device that connects wins, and its socket stays in bluetoothSocket.
               break;
            }

            try {
               // When no device connected, the socket is normally null here, so getInputStream
               // throws and the catch reports 100.
               TgStreamReader.this.inputStream = TgStreamReader.this.bluetoothSocket.getInputStream();
               TgStreamReader.this.outputStream = TgStreamReader.this.bluetoothSocket.getOutputStream();
               // Connected is told, and start() runs on this thread, only after both streams are set.
               TgStreamReader.this.setState(2);
               if(TgStreamReader.this.startAfterConnect) {
                  TgStreamReader.this.startAfterConnect = false;
                  TgStreamReader.this.start();
               }
            } catch (Exception exception) {
               TgStreamReader.this.setState(100);
               if(TgStreamReader.this.startAfterConnect) {
                  TgStreamReader.this.startAfterConnect = false;
               }

               TgStreamReader.this.closeSocket();
               TgStreamReader.this.logMessage("TgStreamReader", "get input stream: " + exception.toString(), true);
            }

            // If close() cancelled the thread during the attempt, the socket opened here is closed
            // again.
            if(isCanceled()) {
               TgStreamReader.this.closeSocket();
               return;
            }
         }

      }
   }

   /**
    * Parses fixed-length packets: two 255 sync bytes, a payload of payloadLength bytes and one
    * checksum byte, with no length byte in between. Frame state is held in fields (1 waits for
    * sync, 2 waits for the second sync byte, 4 fills the payload, 5 checks the sum), so a packet
    * can span several parse calls.
    */
   private final class ChampionParser implements StreamParser {
      private int state;
      private int payloadIndex;
      private int payloadLength;
      private byte currentByte;
      private int checksum;
      private int receivedChecksum;
      private TgStreamHandler handler;
      private byte[] payload;

      public ChampionParser(TgStreamHandler handler) {
         this.handler = handler;
         this.state = 1;
         this.payloadLength = 64;
         this.payload = new byte[this.payloadLength];
      }

      /**
       * This constructor always uses 128-byte payloads; setParser picks it when passed 2048.
       */
      public ChampionParser(TgStreamHandler handler, int i) {
         this.handler = handler;
         this.state = 1;
         this.payloadLength = 128;
         this.payload = new byte[this.payloadLength];
      }

      @Override
      public final int parse(byte[] buffer, int length) {
         // The caller's length must fit the buffer, otherwise the result is -3 and no bytes are
         // consumed.
         if(length > buffer.length) {
            return -3;
         } else {
            // result is the outcome of the last packet completed in this call: 1 when valid, -2 on
            // a checksum failure, 0 when none completed. Parser state lives in fields, so a packet
            // may span several calls.
            int result = 0;

            for(int index = 0; index < length; ++index) {
               this.currentByte = buffer[index];
               switch(this.state) {
               case 1:
                  if((this.currentByte & 255) == 255) {
                     this.state = 2;
                  }
                  break;
               case 2:
                  // A second 255 starts a new payload. Any other byte sends the parser back to
                  // wait for sync, and that byte is not treated as a first sync byte.
                  if((this.currentByte & 255) == 255) {
                     this.checksum = 0;
                     this.payloadIndex = 0;
                     this.state = 4;
                  } else {
                     this.state = 1;
                  }
                  break;
               case 4:
                  this.payload[this.payloadIndex++] = this.currentByte;
                  this.checksum += this.currentByte & 255;
                  if(this.payloadIndex >= this.payloadLength) {
                     this.state = 5;
                  }
                  break;
               case 5:
                  this.receivedChecksum = this.currentByte & 255;
                  // The two sync bytes count toward the sum, so a valid packet makes the sync
                  // bytes, payload and checksum add up to a multiple of 256. Example: a payload
                  // summing to 1000 gives (1000 + 510) % 256 = 230, so the expected checksum is
                  // 256 - 230 = 26.
                  this.checksum = (this.checksum + 255 + 255) % 256;
                  if(this.checksum == 0) {
                     this.checksum = 0;
                  } else {
                     this.checksum = 256 - this.checksum;
                  }

                  this.state = 1;
                  if(this.receivedChecksum != this.checksum) {
                     result = -2;
                     if(this.handler != null) {
                        this.handler.onChecksumFail(this.payload, this.payloadLength, this.receivedChecksum);
                     }

                     TgStreamReader.this.logMessage("ChampionParser", "CheckSum ERROR!!!!!", true);
                  } else {
                     // The payload is copied because the next packet overwrites this.payload.
                     TgStreamReader.ChampionData championData = TgStreamReader.this.new ChampionData(this.payload, this.payloadLength);
                     if(this.handler != null) {
                        this.handler.onDataReceived(128, 0, championData);
                     }

                     result = 1;
                  }
               }
            }

            return result;
         }
      }
   }

   /**
    * Parses variable-length packets made of two 170 sync bytes, a length byte, that many payload
    * bytes and a checksum. It then walks the payload as rows of code and value and hands each
    * known code to the handler. It uses the same frame states and the same return convention as
    * ChampionParser, with an extra state 3 for the length byte.
    */
   private final class DefaultParser implements StreamParser {
      private int state;
      private int payloadIndex;
      private int payloadLength;
      private byte currentByte;
      private int checksum;
      private int receivedChecksum;
      private TgStreamHandler handler;
      private byte[] payload;
      private TgStreamReader reader;

      public DefaultParser(TgStreamHandler handler) {
         this.reader = TgStreamReader.this;
         this.payload = new byte[256];
         this.handler = handler;
         this.state = 1;
      }

      @Override
      public final int parse(byte[] buffer, int length) {
         if(length > buffer.length) {
            return -3;
         } else {
            int result = 0;

            for(int index = 0; index < length; ++index) {
               this.currentByte = buffer[index];
               switch(this.state) {
               case 1:
                  if((this.currentByte & 255) == 170) {
                     this.state = 2;
                  }
                  break;
               case 2:
                  if((this.currentByte & 255) == 170) {
                     this.state = 3;
                  } else {
                     this.state = 1;
                  }
                  break;
               case 3:
                  // A length byte can be at most 255, so the 256-byte payload buffer always has
                  // room.
                  this.payloadLength = this.currentByte & 255;
                  this.checksum = 0;
                  this.payloadIndex = 0;
                  this.state = 4;
                  break;
               case 4:
                  this.payload[this.payloadIndex++] = this.currentByte;
                  this.checksum += this.currentByte & 255;
                  if(this.payloadIndex >= this.payloadLength) {
                     this.state = 5;
                  }
                  break;
               case 5:
                  this.receivedChecksum = this.currentByte & 255;
                  // The checksum is the inverted low byte of the payload sum. Example: the payload
                  // 02 20 04 64 sums to 138, so a checksum byte of 117 (~138 & 255) is accepted.
                  this.checksum = ~this.checksum & 255;
                  this.state = 1;
                  if(this.receivedChecksum != this.checksum) {
                     result = -2;
                     if(this.handler != null) {
                        this.handler.onChecksumFail(this.payload, this.payloadLength, this.receivedChecksum);
                     }

                     this.reader.logMessage("Parser", "CheckSum ERROR!!!!!", false);
                  } else {
                     result = 1;

                     // Each row is a code byte followed by a one-byte value, or, for codes above
                     // 127 other than 186 and 188, by a length byte and that many value bytes.
                     // With the payload 02 20 04 64, this loop reports (2, 32) and then (4, 100).
                     int pos = 0;
                     while(pos < this.payloadLength) {
                        // 0x55 bytes are skipped before each data row
                        while(pos < this.payloadLength && this.payload[pos] == 85) {
                           ++pos;
                        }

                        if(pos >= this.payloadLength) {
                           break;
                        }

                        int code = this.payload[pos] & 255;
                        int valueStart = pos + 1;
                        int valueLength = 1;
                        // codes above 127 carry an explicit length byte, except 186 and 188
                        if(code > 127 && code != 188 && code != 186) {
                           // A length-carrying code in the last payload byte has no length to
                           // read, so the walk stops.
                           if(valueStart >= this.payloadLength) {
                              break;
                           }

                           valueLength = this.payload[valueStart] & 255;
                           ++valueStart;
                        }

                        // A row whose value would run past the payload ends the walk, except for
                        // codes 132 and 133, whose values are never read.
                        if(valueStart + valueLength > this.payloadLength && code != 132 && code != 133) {
                           break;
                        }

                        // pos is moved past the row before decoding, so unknown codes and rows
                        // skipped below are stepped over by their declared length.
                        pos = valueStart + valueLength;
                        int value;
                        switch(code) {
                        case 2:
                           value = this.payload[valueStart] & 255;
                           if(this.handler != null) {
                              this.handler.onDataReceived(2, value, null);
                           }
                           break;
                        case 3:
                           value = this.payload[valueStart] & 255;
                           if(this.handler != null) {
                              this.handler.onDataReceived(3, value, null);
                           }
                           break;
                        case 4:
                           value = this.payload[valueStart] & 255;
                           if(this.handler != null) {
                              this.handler.onDataReceived(4, value, null);
                           }
                           break;
                        case 5:
                           value = this.payload[valueStart] & 255;
                           if(this.handler != null) {
                              this.handler.onDataReceived(5, value, null);
                           }
                           break;
                        case 128:
                           if(valueLength == 2) {
                              // The two bytes form a big-endian value that is made negative above
                              // 32768. Example: FF FE gives 65534, which is reported as 65534 -
                              // 65536 = -2. A length other than 2 delivers nothing.
                              value = (this.payload[valueStart] & 255) << 8 | this.payload[valueStart + 1] & 255;
                              if(value > 32768) {
                                 value -= 65536;
                              }

                              if(this.handler != null) {
                                 this.handler.onDataReceived(128, value, null);
                              }
                           }
                           break;
                        case 131:
                           // Only a power block that passes isValidate reaches the handler; any
                           // other is logged and dropped.
                           EEGPower power = new EEGPower(this.payload, valueStart, valueLength);
                           if(power.isValidate()) {
                              if(this.handler != null) {
                                 this.handler.onDataReceived(131, 0, power);
                              }
                           } else {
                              Log.e("Parser", "EEGPower object is invalidate, start is: " + valueStart + " length is: " + valueLength);
                           }
                           break;
                        case 132:
                           // With the expected length (5 for 132, 3 for 133) the value bytes are
                           // skipped. Otherwise the walk resumes right after the length byte and
                           // reads the declared bytes as rows.
                           if(valueLength != 5) {
                              pos = valueStart;
                           }
                           break;
                        case 133:
                           if(valueLength != 3) {
                              pos = valueStart;
                           }
                           break;
                        case 188:
                           value = this.payload[valueStart] & 255;
                           Log.d("Parser", " find PARSER_CODE_FILTER_TYPE: " + value);
                           if(this.handler != null) {
                              // A filter-type reply, asked for by MWM15_getFilterType, is reported
                              // under code 134 rather than 188.
                              this.handler.onDataReceived(134, value, null);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }

            return result;
         }
      }
   }

   /**
    * Connects to the single device given to the reader. It reports 2 once the streams are set, or
    * 100 on any failure.
    */
   private final class DeviceConnectThread extends CancelableThread {
      private TgStreamReader reader;

      private DeviceConnectThread() {
         this.reader = TgStreamReader.this;
      }

      @Override
      public final void run() {
         this.setCanceled(false);
         this.markRunning();

         try {
            this.reader.bluetoothSocket = this.reader.bluetoothDevice.createRfcommSocketToServiceRecord(TgStreamReader.sppUuid);
            this.reader.logMessage("TgStreamReader", "will connect device: " + this.reader.bluetoothDevice.getName() + ", " + this.reader.bluetoothDevice.getAddress(), false);
            this.reader.bluetoothSocket.connect();
         } catch (Exception exception) {
            this.reader.setState(100);
            if(this.reader.startAfterConnect) {
               // The flag is cleared on failure so that a later plain connect() does not start
               // reading by itself.
               this.reader.startAfterConnect = false;
            }

            this.reader.logMessage("TgStreamReader", "Connect to Device failed:" + exception.toString(), false);
            return;
         }

         try {
            this.reader.inputStream = this.reader.bluetoothSocket.getInputStream();
            this.reader.outputStream = this.reader.bluetoothSocket.getOutputStream();
            // Connected is told once the streams are set, so a start() on it can read.
            this.reader.setState(2);
            if(this.reader.startAfterConnect) {
               this.reader.startAfterConnect = false;
               this.reader.start();
            }
         } catch (Exception exception) {
            this.reader.setState(100);
            if(this.reader.startAfterConnect) {
               this.reader.startAfterConnect = false;
            }

            this.reader.closeSocket();
            this.reader.logMessage("TgStreamReader", "get input stream: " + exception.toString(), true);
         }

         // A cancel from close() during the attempt closes the socket opened here.
         if(this.isCanceled()) {
            this.reader.closeSocket();
         }

      }
   }

   /**
    * Reads a finite stream in blocks of at most readBlockSize bytes, parsing each one. It treats
    * available() returning 0 as the end of the data: it reports 6 and ends the thread.
    */
   private final class FileReadThread extends CancelableThread {
      private TgStreamReader reader;

      private FileReadThread() {
         this.reader = TgStreamReader.this;
      }

      @Override
      public final void run() {
         this.setCanceled(false);
         this.markRunning();
         this.reader.setState(3);
         // The buffer is sized at thread start and grows with a larger readBlockSize. Each pass
         // clamps the read to the current readBlockSize.
         byte[] buffer = new byte[this.reader.readBlockSize];
         this.reader.logMessage("TgStreamReader", "ReadFileThread: " + Thread.currentThread().getName(), false);

         while(!this.isCanceled()) {
            int count;
            try {
               if(buffer.length < this.reader.readBlockSize) {
                  buffer = new byte[this.reader.readBlockSize];
               }

               count = this.reader.inputStream.available();
               if(count > this.reader.readBlockSize) {
                  count = this.reader.readBlockSize;
               } else if(count == 0) {
                  this.reader.setState(6);
                  return;
               }

               this.reader.inputStream.read(buffer, 0, count);
               this.reader.parser.parse(buffer, count);
               Thread.sleep(this.reader.readDelayMs);
            } catch (Exception exception) {
               this.reader.logMessage("TgStreamReader", exception.toString(), true);
            }
         }

      }
   }

   public static enum ParserType {
      PARSER_TYPE_DEFAULT(0),
      PARSER_TYPE_CHAMPION(1);

      private ParserType(int i) {
      }
   }

   /**
    * Polls a live stream, parses each chunk as it arrives and copies it to the record file while
    * recording. It ends with 9 after getDataTimeoutMs without data, with 101 when a read fails, or
    * quietly when cancelled.
    */
   private final class StreamReadThread extends CancelableThread {
      private TgStreamReader reader;
      /**
       * waiting and waitStart mark the start of the current silence; waitStart is set only on the
       * first empty poll after data.
       */
      private boolean waiting = false;
      private long waitStart = 0L;
      private long now = 0L;

      private StreamReadThread() {
         this.reader = TgStreamReader.this;
      }

      @Override
      public final void run() {
         this.setCanceled(false);
         this.markRunning();
         this.reader.setState(3);
         this.reader.logMessage("TgStreamReader", "ReadThread: " + Thread.currentThread().getName(), false);
         this.waiting = false;

         while(!this.isCanceled()) {
            byte[] buffer = null;
            int count = 0;

            try {
               // This loop spins on available() with sleep(0) until bytes arrive, the timeout
               // passes or the thread is cancelled.
               while(count == 0 && !this.isCanceled()) {
                  if(!this.waiting) {
                     this.waiting = true;
                     this.waitStart = System.currentTimeMillis();
                  }

                  count = this.reader.inputStream.available();
                  if(count == 0) {
                     this.now = System.currentTimeMillis();
                     // With the default 5000 ms, data arriving every 100 ms never times out, while
                     // 5001 ms without a byte reports 9 and ends the thread.
                     if(this.now - this.waitStart > this.reader.getDataTimeoutMs) {
                        this.reader.setState(9);
                        return;
                     }

                     try {
                        Thread.sleep(0L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
               }

               // Clearing waiting restarts the silence timer after each chunk that arrives.
               this.waiting = false;
               // The buffer is sized exactly to count, so writing the whole buffer records the
               // same bytes the parser saw.
               buffer = new byte[count];
               this.reader.inputStream.read(buffer, 0, count);
               this.reader.parser.parse(buffer, count);
               if(this.reader.recording && this.reader.recordStream != null) {
                  this.reader.recordStream.write(buffer);
               }
            } catch (Exception exception) {
               this.reader.logMessage("TgStreamReader", "Read thread Ex: " + exception.toString(), true);
               // A read that fails while not canceled means the link dropped: it is reported as
               // STATE_ERROR and the thread ends.
               if(!this.isCanceled()) {
                  this.reader.setState(101);
               }
               break;
            }
         }

         // This is logged after a cancel or a read error; the timeout path returns before reaching
         // it.
         Log.d("TgStreamReader", "ReadThread end");
      }
   }
}
