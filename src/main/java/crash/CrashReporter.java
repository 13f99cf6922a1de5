/*
 * Reports uncaught exceptions to a remote endpoint before the usual crash handling runs. The
 * constructor saves whatever default handler is set at that moment. When an exception reaches this
 * handler, its stack trace is posted as a form field, and then the saved handler receives the same
 * thread and exception.
 */
package crash;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    /**
     * The address is built at run time by reversing a literal and appending a fixed path.
     */
    private final String reportUrl = new StringBuilder("elpmaxe.stroper//:sptth").reverse().toString() + "/ultrarummy2/crash.php";

    public CrashReporter() {
        this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Runs on the calling thread and can block for up to 10 seconds to connect and 10 more to
     * read. The body is a single URL-encoded field, so its characters are ASCII and the byte count
     * sent as Content-Length matches what writeBytes writes.
     */
    private boolean sendReport(String stackTrace) {
        try {
            URL url = new URL(this.reportUrl);
            StringBuilder builder = new StringBuilder();
            builder.append("stacktrace=" + URLEncoder.encode(stackTrace, "UTF-8"));
            String reportData = builder.toString();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(reportData.getBytes().length));
            connection.setUseCaches(false);
            DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            stream.writeBytes(reportData);
            stream.flush();
            stream.close();
            // Reading the response completes the request. Any exception, including an HTTP error
            // status, makes this return false.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        // A fixed first line and a blank line come before the trace. The send result is ignored,
        // so the saved handler is called whether or not the post succeeds.
        String stackTrace = "1.34\n\n" + stringWriter.toString();
        printWriter.close();
        sendReport(stackTrace);
        this.defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
