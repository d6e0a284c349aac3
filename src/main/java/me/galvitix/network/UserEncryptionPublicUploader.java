/*
 * Posts a public key and an encrypted private key as a UTF-8 form to the server's authcode
 * endpoint on a background thread, then reports to the listener on the UI thread. doInBackground
 * reads the whole response body and parses it as JSON, returning null on any failure.
 * onPostExecute turns null, a non-zero code or a parse error into a failure callback, and
 * otherwise passes on the auth code from the result object. Callers set the listener and then call
 * start, which stores both keys before execute.
 */
package me.galvitix.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import me.galvitix.Defines;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEncryptionPublicUploader extends AsyncTask<Void, Void, JSONObject> {
    public UserEncryptionPublicUploadListener listener = null;

    public String publicKey = null;
    public String encryptedPrivateKey = null;

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject result = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Defines.SERVER_ROOT + "/hidely/authcode");
            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new BasicNameValuePair(Defines.JSON_CS_TAG_PUBLIC_KEY, publicKey));
            fields.add(new BasicNameValuePair(Defines.JSON_CS_TAG_ENCRYPTED_PRIVATE_KEY, encryptedPrivateKey));
            httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            // Each line gets a newline back, since readLine strips it.
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line + "\n");
            }
            reader.close();
            String strData = builder.toString();
            // A body that is not JSON throws here and, like a network error, is caught below,
            // leaving result null.
            result = new JSONObject(strData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (listener != null) {
            if (result == null) {
                listener.onUserEncryptionPublicUploadFailed(this, "invalid response");
            } else {
                try {
                    // A missing code makes getInt throw JSONException, which lands in the
                    // parse-error branch.
                    int retCode = result.getInt(Defines.JSON_CS_TAG_CODE);
                    if (retCode != 0) {
                        listener.onUserEncryptionPublicUploadFailed(this, "error code=" + retCode);
                    } else {
                        JSONObject data = result.getJSONObject(Defines.JSON_CS_TAG_RESULT);
                        String authCode = data.getString(Defines.JSON_CS_TAG_AUTH_CODE);
                        listener.onUserEncryptionPublicUploadSuccess(this, authCode);
                    }
                } catch (JSONException e) {
                    listener.onUserEncryptionPublicUploadFailed(this, "parse result error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public UserEncryptionPublicUploader setListener(UserEncryptionPublicUploadListener v) {
        this.listener = v;
        return  this;
    }


    /**
     * The fields must be set before execute because doInBackground reads them on the worker
     * thread; an AsyncTask runs only once, so a second start on the same instance throws.
     */
    public void start(String publicKey, String encryptedPrivateKey) {
        this.publicKey = publicKey;
        this.encryptedPrivateKey = encryptedPrivateKey;
        this.execute();
    }


}
