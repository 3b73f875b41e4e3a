/*
 * Opens an HTTPS connection to AppUtils.baseUrl plus the given path on a background thread, writes
 * the optional parameter as a UTF-8 request body, and returns the response lines joined into one
 * string. Any exception, including a connect or read timeout of 4000 ms or an error status,
 * returns null.
 */
package hk.edu.garderio.aic.basic;

import android.os.AsyncTask;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class GetDataFromServerAsync extends AsyncTask<String, Void, String> {
    private ResultCallback delegate = null;
    private String url = "";
    private String methodType = "GET";
    private String parameter = null;
    private int responseCode = 0;
    private final StringBuffer responseData = new StringBuffer();

    /**
     * Stores only the path; the other constructors chain here and then set the method and the
     * body.
     */
    public GetDataFromServerAsync(ResultCallback delegate, String url) {
        this.url = url;
    }

    public GetDataFromServerAsync(ResultCallback delegate, String url, String methodType) {
        this(delegate, url);
        this.methodType = methodType;
    }

    public GetDataFromServerAsync(ResultCallback delegate, String url, String methodType, String parameter) {
        this(delegate, url, methodType);
        this.parameter = parameter;
    }

    @Override
    public String doInBackground(String... strings) {
        try {
            URL url = new URL(AppUtils.baseUrl + this.url);
            System.out.println("Web link: " + this.url);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod(this.methodType);
            con.setRequestProperty("charset", "utf-8");
            // Output is turned on for any method other than GET; a non-empty parameter turns it on
            // below regardless of the method.
            con.setDoOutput(!this.methodType.equals("GET"));
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            if (this.parameter != null && !this.parameter.isEmpty()) {
                // The length is the UTF-8 byte count, not the character count; for example, "é"
                // counts as 2 bytes.
                con.setRequestProperty("Content-Length", Integer.toString(this.parameter
                        .getBytes(StandardCharsets.UTF_8).length));
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        con.getOutputStream());
                wr.write(this.parameter.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            }

            // getResponseCode sends the request; with an error status, getInputStream below
            // throws, and the method returns null.
            responseCode = con.getResponseCode();
            System.out.println("\nSending 'POST' request to URL : " + url);
            System.out.println("Response Code : " + responseCode);
            System.out.println("Start read data from server");

            // The reader uses the platform default charset, and readLine strips line breaks, so a
            // reply spread over several lines comes back as one line with no breaks.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                responseData.append(inputLine);
            }
            in.close();
            return responseData.toString();
        } catch (Exception e) {
            System.out.println("Fail to connect server");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    public interface ResultCallback {
    }
}
