/*
 * Sends HTTPS POST requests using the Basic credentials from AppUtils and returns the reply body
 * as text. sendRequest and sendRequestWithBody fix the connect timeout at 4000 ms and delegate to
 * sendPostRequest. That method writes an optional form-encoded body, checks the status and reads
 * the reply through readFromConnection. A caught I/O failure or any status other than 200 or 201
 * yields null, and an opened connection is disconnected in the finally block.
 */
package app.util;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class HttpsDao {

    // HTTPS POST request with Basic Auth
    public String sendPostRequest(String urlString, int connectionTimeOut, int readTimeOut, String param) {
        // urlString must use https. For any other scheme the cast throws ClassCastException, which
        // the IOException handler below does not catch.
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(connectionTimeOut);
            connection.setReadTimeout(readTimeOut);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(AppUtils.basicAuthCredentials.getBytes(), Base64.NO_WRAP)));

            // Setting Param
            if (param != null && !param.isEmpty()) {
                System.out.println("Setting Param");
                connection.setRequestProperty("Content-Length", Integer.toString(param.getBytes(StandardCharsets.UTF_8).length));
                connection.setDoOutput(true);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                writer.write(param.getBytes(StandardCharsets.UTF_8));
                writer.flush();
                writer.close();
            }

            connection.connect();

            // Read reply
            int responseCode = connection.getResponseCode();
            // Only 200 and 201 are read. Other codes, such as 204 or 404, are printed and the
            // method falls through to return null.
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_CREATED) {
                return readFromConnection(connection);
            } else {
                System.out.println("Error with code " + responseCode);
            }

        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            Log.e("HttpsDAO", ex.toString());
        } finally {
            // Runs on success, on an error status and on a caught exception alike, so every opened
            // connection is released.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        return null;
    }

    /**
     * A POST without a body, with a 4000 ms connect timeout.
     */
    public String sendRequest(String urlString, int readTimeOut) {
        return sendPostRequest(urlString, 4000, readTimeOut, null);
    }

    public String sendRequestWithBody(String urlString, int readTimeOut, String body) {
        return sendPostRequest(urlString, 4000, readTimeOut, body);
    }


    //********** Helper functions ***************************************************************/

    private String readFromConnection(HttpsURLConnection conn) throws IOException {
        // Lines are rejoined with "\n" between them but not after the last, so a reply of "a\nb\n"
        // comes back as "a\nb".
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            if (sb.length() != 0) {
                sb.append("\n");
            }
            sb.append(line);
        }

        reader.close();
        System.out.println("reply: " + sb);
        return sb.toString();
    }
}
