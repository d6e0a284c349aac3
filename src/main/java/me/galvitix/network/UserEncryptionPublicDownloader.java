/*
 * Fetches a user's public key and encrypted private key from the server for a given auth code.
 * start stores the code and runs a background GET. doInBackground parses the reply body as JSON.
 * onPostExecute checks the reply's code field, then reads both keys from the result object and
 * passes them to the listener.
 */
package me.galvitix.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import me.galvitix.Defines;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEncryptionPublicDownloader extends AsyncTask<Void, Void, JSONObject> {
    public UserEncryptionPublicDownloadListener listener = null;

    public String authCode = null;

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject result = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            // The auth code is appended to the query string exactly as given.
            HttpGet httpget = new HttpGet(Defines.SERVER_ROOT + "/hidely/authcode?ac="+ authCode );
            HttpResponse response = httpclient.execute(httpget);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line + "\n");
            }
            reader.close();
            String strData = builder.toString();
            result = new JSONObject(strData);
        } catch (Exception e) {
            // Network or JSON errors leave result null, which is reported as an invalid response.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (listener != null) {
            if (result == null) {
                listener.onUserEncryptionPublicDownloadFailed( this, "invalid response");
            } else {
                try {
                    // getInt and getString throw JSONException on a missing key, which is caught
                    // below and reported as a parse error.
                    int retCode = result.getInt(Defines.JSON_CS_TAG_CODE);
                    if (retCode != 0) {
                        listener.onUserEncryptionPublicDownloadFailed(this, "error code=" + retCode);
                    } else {
                        JSONObject data = result.getJSONObject(Defines.JSON_CS_TAG_RESULT);
                        String publicKey = data.getString(Defines.JSON_CS_TAG_PUBLIC_KEY);
                        String encryptedPrivateKey = data.getString(Defines.JSON_CS_TAG_ENCRYPTED_PRIVATE_KEY);

                        listener.onUserEncryptionPublicDownloadSuccess(this, publicKey, encryptedPrivateKey);
                    }
                } catch (JSONException e) {
                    listener.onUserEncryptionPublicDownloadFailed(this, "parse result error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public UserEncryptionPublicDownloader setListener(UserEncryptionPublicDownloadListener v) {
        this.listener = v;
        return  this;
    }


    /**
     * Each instance can be started once, since AsyncTask allows only one execute.
     */
    public void start(String authCode) {
        this.authCode = authCode;
        this.execute();
    }


}
