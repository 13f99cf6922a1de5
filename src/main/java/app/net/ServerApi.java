/*
 * Calls the game's web endpoints by HTTP POST and reads the XML replies. Each public method
 * form-encodes its parameters, passes them to postRequest with a script name, and pulls fields out
 * of the parsed document. postRequest turns any failure along the way into a ServerException.
 * getOnlineCount alone hides that failure and answers 0.
 */
package app.net;

import android.util.Base64;

import app.config.XmlParser;
import app.game.HighScore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerApi {
    /**
     * Built once at class load by reversing a literal and appending the path; every request URL is
     * this value plus a script name.
     */
    private static final String baseUrl = new StringBuilder("elpmaxe.yalp//:sptth").reverse().toString() + "/ultrarummy2/";

    // Form-encodes a request value so it cannot break the parameter list
    private static String encode(String value) {
        try {
            // String.valueOf turns a null into the text null rather than throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private Document postRequest(String method, String data) throws ServerException {

        try {
            URL url = new URL(baseUrl + method);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 10 seconds, and redirects are not followed.
            int timeout = 10000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            // The length counts default-charset bytes, which matches what writeBytes sends because
            // form-encoded data is plain ASCII.
            conn.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
            conn.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder contents = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                // Lines are joined without separators before the XML is parsed.
                contents.append(inputLine);
            }
            in.close();

            return XmlParser.parse(contents.toString());
        } catch (Exception e) {
            // Network, HTTP and parse errors all end up here, with only their message kept.
            throw new ServerException(e.getMessage());
        }
    }

    public String signUp(String userId, String password, String email) throws ServerException {
        // The password is Base64-encoded with the URL-safe alphabet, then form-encoded like the
        // other fields.
        String encodedPassword = Base64.encodeToString(password.getBytes(), Base64.URL_SAFE);
        String data = "a=" + encode(userId) + "&b=" + encode(encodedPassword) + "&c=" + encode(email);

        Document doc = postRequest("c.php", data);

        Element rootElement = doc.getDocumentElement();

        int result = XmlParser.getInt("result", rootElement);
        String token = XmlParser.getString("id", rootElement);

        // The id is read before the result check but returned only when result is 0.
        if (result != 0) {
            throw new ServerException("Sign up failed");
        }

        return token;
    }

    public int getPosition(String userId) throws ServerException {
        String data = "a=" + encode(userId);

        Document doc = postRequest("h.php", data);

        Element rootElement = doc.getDocumentElement();

        return XmlParser.getInt("position", rootElement);
    }

    public HighScore[] getHighScores() throws ServerException {
        String data = "";

        Document doc = postRequest("f.php", data);

        Element rootElement = doc.getDocumentElement();

        Element highScoreXml = XmlParser.getElement("highscores", rootElement);

        Element[] highscoreElements = XmlParser.getElements("highscore", highScoreXml);

        // Holds at most 50 entries. When the server sends fewer, the remaining slots stay null, so
        // callers must expect nulls.
        HighScore[] highScores = new HighScore[50];

        int i = 0;
        for (Element highScoreElement : highscoreElements) {
            String name = XmlParser.getString("name", highScoreElement);
            String score = XmlParser.getString("wins", highScoreElement);

            highScores[i++] = new HighScore(name, score);

            if (i >= highScores.length) {
                break;
            }
        }

        return highScores;
    }

    public int getOnlineCount(String userId){
        String data = "a=" + encode(userId);

        try {
            Document doc = postRequest("g.php", data);

            Element rootElement = doc.getDocumentElement();

            return XmlParser.getInt("online", rootElement);
        } catch (ServerException e) {
            // A 0 here cannot be told apart from a failed request.
            return 0;
        }
    }
}
