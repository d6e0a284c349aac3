/*
 * Downloads a URL to a local file on a background thread, reporting percentage progress, then
 * sends an HTTP DELETE for the same URL. A caller sets a listener and calls start, or uses
 * downloadShareFile. doInBackground returns null on success or the exception message on failure,
 * and onPostExecute turns that into the success or failure callback.
 */
package me.galvitix.network;

import android.os.AsyncTask;

import im.memori.hidely.app.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ShareFileDownloader extends AsyncTask<Void, Integer, String> {

    public ShareFileDownloadListener listener = null;
    public String fromUrl = null;
    public String toPath = null;


    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(fromUrl);
            HttpResponse response = httpclient.execute(httpget);
            float value = 0;
            float total_size = 0;
            Header part_header = response.getFirstHeader("Content-Length");
            // The total size comes from the Content-Length header and is the divisor for the
            // percentage below.
            value = Integer.parseInt( part_header.getValue() );
            Log.i("huoniao", "value: " + value + " header: " + part_header.toString() );
            RandomAccessFile jd_file;
            jd_file = new RandomAccessFile( new File(toPath), "rw");
            // Truncates any existing file so a longer earlier download leaves no trailing bytes.
            jd_file.setLength(0);
            final InputStream in = response.getEntity().getContent();
            final byte[] b = new byte[1024 * 4];
            int read_len = 0;
            int progress = 0;
            while( (read_len = in.read(b)) > 0){
                total_size += read_len;
                jd_file.write(b, 0, read_len);
                // Percent of bytes received against Content-Length; 2048 of 8192 gives 25.
                progress = (int)( (total_size/value)*100 );
                publishProgress(progress);
            }
            // Reports 100 once the stream ends, whatever the last computed value was.
            progress = 100;
            publishProgress(progress);
            Log.i("huoniao", "total size is : " + total_size );
            jd_file.close();
            //delete fromUrl

            HttpDelete del_url = new HttpDelete(fromUrl);
            // Runs after the file is written and closed, reusing the same client. Only a 200
            // response body is read and logged; other status codes are ignored, and the download
            // still counts as successful.
            HttpResponse del_response = httpclient.execute(del_url);
            int statusCode = del_response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                HttpEntity resEntity = del_response.getEntity();
                String strResult = EntityUtils.toString(resEntity);
                Log.i("huoniao","result: " + strResult );
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Runs on the UI thread; a null argument means every step in doInBackground completed without
     * an exception.
     */
    @Override
    protected void onPostExecute(String strError) {
        if (listener != null) {
            if (strError == null) {
                File file = new File(toPath);
                Log.i("huoniao","download ok  " + file.length() );
                listener.onShareFileDownloadSuccess(this);
            } else {
                listener.onShareFileDownloadFailed(this, strError);
            }
        }
    }

    // Forwards the download percentage to the listener
    @Override
    protected void onProgressUpdate( Integer... progress ){
        super.onProgressUpdate(progress);
        if (listener != null) {
            listener.onShareFileDownloadProgressUpdate(progress[0]);
        }
    }

    public ShareFileDownloader setListener(ShareFileDownloadListener v) {
        this.listener = v;
        return  this;
    }

    public static void downloadShareFile(String fromUrl, String saveToFile, ShareFileDownloadListener listener) {
        ShareFileDownloader downloader = new ShareFileDownloader();
        downloader.setListener(listener);
        downloader.start(fromUrl, saveToFile);
    }

    /**
     * AsyncTask allows execute only once per instance, so each downloader handles one transfer.
     */
    public void start(String fromUrl, String saveToFile) {
        this.fromUrl = fromUrl;
        this.toPath = saveToFile;
        execute();
    }

}
