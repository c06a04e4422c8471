package com.renravel.zbim.zbicommon.commands.tasks;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a multipart form with a "group" field and a "media" part to url. The response body goes to
 * the listener only if it looks like a URL.
 */
public class UploadTask extends AsyncTask<Void, Void, String> {

    private static final Logger logger = LoggerFactory.getLogger(UploadTask.class);

    private WeakReference<UploadListener> ref;

    private File file;
    private String url;
    private String group;
    private String data;
    private String mimeType;

    /**
     * Get a task to upload a file to the upload service.
     * @param file	the location of the file to be uploaded
     * @param url	the url of the upload service
     * @param group the group sent along with this upload
     */
    public UploadTask(File file, String url, String group) {
        this.file = file;
        this.url = url;
        this.group = group;
    }

    /**
     * Get a task to upload a base64 encoded file to the upload service.
     * @param data base64 encoded image stream
     * @param url	the url of the upload service
     * @param group the group sent along with this upload
     */
    public UploadTask(String data, String mimeType, String url, String group) {
        // file stays null in this mode. A non-null mimeType is what selects the Base64 branch in
        // doInBackground.
        this(null, url, group);
        this.mimeType = mimeType;
        this.data = data;
    }

    public void setListener(UploadListener listener) {
        ref = new WeakReference<UploadListener>(listener);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            // BROWSER_COMPATIBLE writes only a Content-Disposition header per part, as a browser
            // form post does.
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("group", new StringBody(group));
            logger.debug("MimeType: {}", mimeType);
            // mimeType, not data, picks the branch. If data is set but mimeType is null, the task
            // tries to upload the null file and ends in onUploadFail.
            if (mimeType != null) {
                byte[] temp = Base64.decode(data, Base64.DEFAULT);
                // The part's filename is always "image.jpg", whatever mimeType says.
                entity.addPart("media", new ByteArrayBody(
                        temp,
                        mimeType,
                        "image.jpg"));
            } else {
                entity.addPart("media", new FileBody(this.file));
            }
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            if (entity != null) {
                entity.consumeContent();
            }
            File file = new File("temp.bin");
            file.delete();
            String s;
            s = EntityUtils.toString(response.getEntity());
            logger.debug("Result: {}", s);
            // Only a body starting with "http" counts as success. Any other body, such as an error
            // page, becomes null and leads to onUploadFail.
            if (s == null || !s.startsWith("http")) {
                s = null;
            }
            return s;
        } catch (Exception e) {
            logger.error("problem uploading. Error: {}", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        // Exceptions here, including those from an unset or collected listener, are silently
        // ignored.
        try {
            if (url != null) {
                ref.get().onUploadSuccess(url);
            } else {
                ref.get().onUploadFail();
            }
        } catch (Exception e) {}
    }

    public interface UploadListener {
        public void onUploadSuccess(String uploadedUrl);
        public void onUploadFail();
    }
}
