/*
 * Each message goes both to the Android debug log under one fixed tag and into an in-memory
 * buffer, which getText returns until clear replaces it.
 */
package app.config;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class DebugLog {
    private StringBuffer buffer = new StringBuffer();

    public void logException(Exception e) {
        Log.d("UltraRummy2", e.getMessage(), e);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The stack trace is appended without the timestamp that log lines get.
        this.buffer.append(sw.toString());
    }

    public void log(String message) {
        Log.d("UltraRummy2", message);
        Date date = new Date();
        this.buffer.append(date + ": " + message + "\n");
    }

    public void clear() {
        this.buffer = new StringBuffer();
    }

    public String getText() {
        return this.buffer.toString();
    }
}
