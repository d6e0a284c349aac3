/*
 * Uploads a local file as the raw body of an HTTP POST, with an encoded key in the query string,
 * and reports the share link from the JSON reply. start converts the key and runs the request in
 * the background. doInBackground reads the reply, deletes the local file and parses the JSON.
 * onPostExecute checks the code field and pulls the link from the result object.
 */
package me.galvitix.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import me.galvitix.Defines;
import me.galvitix.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFileUploader extends AsyncTask<Void, Void, JSONObject> {
    public ShareFileUploadListener listener;
    public String filePath;
    public String encryptedKey;

    /**
     * When true, the request goes to the inner server root with a /hidely path prefix instead of
     * SERVER_ROOT.
     */
    public boolean mUserInnerNetwork = false;

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject result = null;
        try {


            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = null;

            if(mUserInnerNetwork) {
                httppost = new HttpPost(Defines.SERVER__INNER_ROOT + "/hidely/sharefile?fek=" + encryptedKey);
            }else{
                httppost = new HttpPost(Defines.SERVER_ROOT + "/sharefile?fek=" + encryptedKey);
            }

            File file = new File(filePath);

            FileEntity reqEntity = new FileEntity(file, "binary/octet-stream");

            httppost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httppost);
            // Reads the whole reply line by line, adding a newline after each, before handing it
            // to the JSON parser.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line + "\n");
            }
            reader.close();
            String strData = builder.toString();

            // Deletes the uploaded file once a reply has been read and before parsing, so a
            // malformed reply still removes it; an exception earlier in the request leaves the
            // file in place.
            deleteTmpFile();

            result = new JSONObject(strData);
        } catch (Exception e) {
            // Any failure leaves result null, which onPostExecute reports as an invalid response.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (listener != null) {
            if (result == null) {
                listener.onShareFileUploadFailed( this, "invalid response");
            } else {
                try {
                    // A nonzero code is reported as an error; only code 0 leads to reading the
                    // link from the result object.
                    int retCode = result.getInt(Defines.JSON_CS_TAG_CODE);
                    if (retCode != 0) {
                        listener.onShareFileUploadFailed(this, "error code=" + retCode);
                    } else {
                        JSONObject data = result.getJSONObject(Defines.JSON_CS_TAG_RESULT);
                        String shareLink = data.getString(Defines.JSON_CS_TAG_SHARE_LINK);
                        listener.onShareFileUploadSuccess(this, shareLink);
                    }
                } catch (JSONException e) {
                    listener.onShareFileUploadFailed(this, "parse result error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    public ShareFileUploader setListener(ShareFileUploadListener v) {
        this.listener = v;
        return  this;
    }

    /**
     * Returns false and starts nothing if either argument is null. The key is converted by
     * Utils.bin2hex before being stored for the query string.
     */
    public boolean start(String filePath, byte[] encryptedKey) {
        boolean bResult = false;
        if ((filePath != null) && (encryptedKey != null)) {
            this.filePath = filePath;
            this.encryptedKey = Utils.bin2hex(encryptedKey);
            this.execute();
            bResult = true;
        }
        return bResult;
    }

    public static void uploadShareFile(String filePath, byte[] encryptedKey, ShareFileUploadListener listener) {
        ShareFileUploader uploader = new ShareFileUploader();
        uploader.setListener(listener);
        uploader.start(filePath, encryptedKey);
    }

    /**
     * Removes the file only if it exists and is a regular file, and swallows any exception so the
     * upload result is unaffected.
     */
    private void deleteTmpFile(){
        try {
            File deleteFile = new File(filePath);
            if(deleteFile.exists() && deleteFile.isFile()){
                deleteFile.delete();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
