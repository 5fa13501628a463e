/*
 * Sends one HTTP request on an AsyncTask background thread, decodes the reply line by line, and
 * hands it to the callback as an ApiResponse on the UI thread. doInBackground opens the
 * connection, writes a form-encoded body for POST, passes each response line through
 * StringDecoder.decode and then MainActivity2.reencodeUtf8, and joins the results. onPostExecute
 * parses that string with ConfigWriter. The connection is kept in a field so the finally block can
 * disconnect it.
 */
package app.proxy;

import app.json.ApiResponse;
import app.json.ConfigWriter;

import android.net.Uri;
import android.os.AsyncTask;

import app.ui.MainActivity2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DecodingHttpRequestTask extends AsyncTask<String, String, String> {
    HttpURLConnection urlConnection;
    DecodedResponseCallback callback;

    String url;
    String method;
    /**
     * Entries in "key:value" form, read only when the method is "POST".
     */
    List<String> params;

    public DecodingHttpRequestTask(String url, DecodedResponseCallback callback, List<String> params, String method) {
        this.url = url;
        this.callback = callback;
        this.params = params;
        this.method = method;
    }

    @Override
    protected String doInBackground(String... args) {
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s and connect timeout 15 s; exceeding either throws into the outer
            // catch and gives an empty result.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod(this.method);
            if ("POST".equals(this.method)) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Each parameter is given as "key:value"
                Uri.Builder builder = new Uri.Builder();
                for (String param : this.params) {
                    // Splits on the first colon, so "k:a:b" sends "a:b"; an entry with no colon
                    // throws and the result is empty.
                    String[] tmp = param.split(":", 2);
                    builder.appendQueryParameter(tmp[0], tmp[1]);
                }

                // Form-encodes the pairs, so ["user:bob", "id:5"] becomes "user=bob&id=5", with
                // reserved characters percent-encoded by Uri.Builder.
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;

            // readLine strips line terminators, so the decoded lines are joined with no separator,
            // and each line is decoded on its own.
            while ((line = reader.readLine()) != null) {
                try {

                    // A line that fails to decode is dropped and reading goes on with the next
                    // line.
                    result.append(MainActivity2.reencodeUtf8( StringDecoder.decode(line)));
                } catch (Exception ex) {

                }

            }
        } catch (Exception exception) {
            // A failed request gives the empty string, so that the callback gets null.
            result.setLength(0);
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String s) {
        if (callback != null) {
            try {
                callback.onResponse(new ConfigWriter().parse(s));
            } catch (IOException ex) {
                callback.onResponse(null);
            }

        }
    }

    public interface DecodedResponseCallback {

        public void onResponse(ApiResponse response);

    }
}
