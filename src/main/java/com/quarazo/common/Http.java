/*
 * Sends a form POST over HttpURLConnection and blocks until the reply is read, then passes the
 * status code and response text to a Finished callback. Post first scans the fields: if any is a
 * FileField, the body is multipart/form-data with a random boundary, and each Field writes its own
 * part through SendMultipart; otherwise the fields are joined as URL-encoded name=value pairs. The
 * whole response is read as UTF-8 before the callback runs on the calling thread. Any IOException
 * along the way reaches the callback as code -1, with the exception message as the body.
 */
package com.quarazo.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Simple synchronous HTTP Post request helper.
 */
public class Http {

    //****************************************** Constants ***************************************************************

    private static final int TIMEOUT_MILLISECONDS = 5000;

    //****************************************** Public interfaces *******************************************************

    public interface Finished {
        /**
         * Body is null when the response could not be read; on failure responseCode is -1 and body
         * holds the exception message.
         */
        void Run(int responseCode, String body);
    }

    //****************************************** Public classes **********************************************************

    /**
     * Describe an item of data sent with the HTTP request.
     */
    public static class Field {

        //****************************************** Public fields ***********************************************************

        public String Name = null;
        /**
         * For a plain Field this is the text sent; for a FileField it is the name of a file in the
         * app's private files directory, also sent as the filename.
         */
        public String Value = null;

        //****************************************** Constructor *************************************************************

        public Field(String name, String value) {
            Name = name;
            Value = value;
        }

        //****************************************** Public methods **********************************************************

        public void SendMultipart(Context context, DataOutputStream dos, String delimiter) throws IOException {
            // delimiter holds the whole delimiter line ("--", the boundary, then CRLF), so each
            // part starts with its own boundary line.
            dos.writeBytes(delimiter);
            // Part header, blank line, value and trailing CRLF go out in one UTF-8 write; the
            // trailing CRLF keeps the next delimiter on its own line.
            dos.write(("Content-Disposition: form-data; name=\"" + Name + "\"" + "\r\n\r\n" + Value + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

    }

    /**
     * A field whose part body is the raw bytes of a private app file; one of these among the
     * parameters is what makes Post use multipart encoding.
     */
    public static class FileField
        extends Field {
        //****************************************** Constructor *************************************************************

        public FileField(String name, String value) {
            super(name, value);
        }

        //****************************************** Public methods **********************************************************

        /**
         * Send the content of the private file named by Value as a multipart file part.
         */
        @Override
        public void SendMultipart(Context context, DataOutputStream dos, String delimiter) throws IOException {

            // Opening the file first means a missing file throws before anything of this part is
            // written, and try-with-resources closes it even if a write fails.
            try (FileInputStream fileInputStream = context.openFileInput(Value)) {
                dos.writeBytes(delimiter);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + Name + "\";filename=\""
                        + Value + "\"" + "\r\n\r\n");
                int bytesRead;
                byte[] buffer = new byte[1024];

                // read file and write it into form...
                while (true) {
                    bytesRead = fileInputStream.read(buffer);
                    // read returns -1 at end of file, which ends the copy; a zero count also stops
                    // it.
                    if (bytesRead <= 0) {
                        break;
                    }
                    dos.write(buffer, 0, bytesRead);
                }
                // This CRLF separates the file bytes from the next delimiter line.
                dos.writeBytes("\r\n");
            }
        }
    }

    //****************************************** Public static methods ***************************************************

    /**
     * Perform the post request. Blocks until response is received.
     */
    public static void Post(Context context, String urlString, Field[] params, Http.Finished finished) {

        // Multipart is chosen when any field is a FileField; breaking at the first one keeps later
        // plain fields from resetting the flag, and an empty array leaves it false.
        boolean multipart = false;
        for (Field field : params) {
            multipart = field instanceof FileField;
            if (multipart) {
                break;
            }
        }

        try {
            String delimiter = null;
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only connecting has a timeout here; reads use the connection's default.
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            if (multipart) {
                // A fresh random UUID per request serves as the boundary, so each part starts with
                // "--", the UUID, then CRLF.
                String boundary = UUID.randomUUID().toString();
                delimiter = "--" + boundary + "\r\n";
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Closing this stream completes the request body; the response is read only after
                // it.
                try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                    for (Field field : params) {
                        field.SendMultipart(context, dos, delimiter);
                    }

                    // The closing delimiter ends with two more hyphens
                    dos.writeBytes("--" + boundary + "--\r\n");
                }
            } else {
                connection.setRequestProperty("ENCTYPE", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                StringBuilder data = new StringBuilder();
                // joinChar is empty before the first pair and "&" afterwards, so there is no
                // leading separator.
                String joinChar = "";
                for (Field field : params) {
                    data.append(joinChar);
                    data.append(field.Name);
                    data.append("=");
                    // Only values are encoded, names go in as they are: fields a="x y" and b="1&2"
                    // give "a=x+y&b=1%262".
                    data.append(URLEncoder.encode(field.Value, StandardCharsets.UTF_8.name()));

                    joinChar = "&";
                }

                try (DataOutputStream dos = new DataOutputStream(connection.getOutputStream())) {
                    dos.write(data.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            // For status codes of 400 and above getInputStream throws, so such replies reach the
            // callback through the outer catch as -1 rather than with their code.
            try (DataInputStream inputStream = new DataInputStream(connection.getInputStream());) {
                String response = null;
                try {
                    // The whole body, read as UTF-8 text
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // The loop ends when read returns -1 at the end of the stream.
                    for (int n; (n = inputStream.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    // If reading fails, response stays null and the callback still gets the status
                    // code.
                    response = body.toString("UTF-8");
                }
                catch (Exception e) {
                    // No readable body; report the response code only
                }
                finished.Run(connection.getResponseCode(), response);
            }

        } catch (IOException e) {
            // URL parsing, connecting, writing and reading failures all land here, since
            // MalformedURLException is also an IOException.
            finished.Run(-1, e.getMessage());
        }
    }

}
