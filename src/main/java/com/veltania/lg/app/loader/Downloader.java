/*
 * Fetches a URL over Apache HttpClient on an AsyncTask worker thread, then hands the body, decoded
 * as text, or the failure to the subclass's onDone on the UI thread. The static download methods
 * can also be called directly. Each builds a client, sends a GET, a form POST or a multipart POST,
 * and shuts the client down afterwards. Connection-level failures are retried for up to three
 * attempts in all, while HTTP error statuses and other I/O errors fail at once. Set params before
 * execute, since doInBackground reads the fields on the worker thread.
 */
package com.veltania.lg.app.loader;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.valterio.tool.log.Log;

public abstract class Downloader extends AsyncTask<String, Void, Downloader.Answer> {

    /**
     * doInBackground sets exactly one of answer and error, and the private constructor keeps other
     * code from building an Answer.
     */
    public static class Answer {
        public String answer;
        public DownloaderException error;

        private Answer(String answer, DownloaderException error) {
            this.answer = answer;
            this.error = error;
        }
    }

    /**
     * Without Resources, requests go through a plain client even for https URLs; mCaStorageId is
     * only passed on to HttpsClient.
     */
    private Resources mRes;
    private int mCaStorageId;
    /**
     * Null params makes the request a GET; otherwise it is a form POST.
     */
    private Map<String, String> mParams;

    public Downloader() {
    }

    public Downloader(Resources res, int caStorageId) {
        this.mRes = res;
        mCaStorageId = caStorageId;
    }

    public void setParams(Map<String, String> params) {
        this.mParams = params;
    }

    @Override
    protected Answer doInBackground(String... arguments) {
        Answer answer;
        try {
            String text;
            if (mRes != null) {
                text = new String(download(mRes, mCaStorageId, arguments[0], mParams));
            } else {
                text = new String(download(arguments[0], mParams));
            }
            answer = new Answer(text, null);
        } catch (DownloaderException e) {
            answer = new Answer(null, e);
        }
        return answer;
    }

    @Override
    protected void onPostExecute(Answer result) {
        onDone(result);
    }

    protected abstract void onDone(Answer result);

    /**
     * Download data from remote server.
     *
     * @param url    URL to connect to
     * @param params parameters that should be used in POST request. If params is null then GET
     *               request will be used.
     * @return byte array of the result
     */
    public static byte[] download(Resources res, int storeId, String url, Map<String, String> params) throws DownloaderException {
        DefaultHttpClient client;
        // The check is case-sensitive and looks only at the start of the URL, so a URL starting
        // with "HTTPS" gets the plain client.
        if (url.indexOf("https") == 0) {
            client = new HttpsClient(res, storeId);
        } else {
            client = new DefaultHttpClient();
        }
        return downloadAndShutdown(client, url, params, null, null, null);
    }

    /**
     * Download data from remote server.
     *
     * @param url    URL to connect to
     * @param params parameters that should be used in POST request. If params is null then GET
     *               request will be used.
     * @return byte array of the result
     */
    public static byte[] download(String url, Map<String, String> params) throws DownloaderException {
        return downloadAndShutdown(new DefaultHttpClient(), url, params, null, null, null);
    }


    /**
     * Send byte array to the server as POST MULTIPART request.
     *
     * @param url          URL to connect to
     * @param byteArr      byte array for sending
     * @param fileName     name of the multipart part
     * @param partFileName file name of the sent bytes within the part
     */
    public static byte[] download(String url, byte[] byteArr, String fileName, String partFileName) throws DownloaderException {
        return downloadAndShutdown(new DefaultHttpClient(), url, null, byteArr, fileName, partFileName);
    }

    /** Downloads with a client of its own and shuts that client down after, also on failure. */
    private static byte[] downloadAndShutdown(DefaultHttpClient client, String url, Map<String, String> params,
            byte[] uploadBytes, String fileName, String partFileName) throws DownloaderException {
        byte[] result;
        try {
            result = download(client, url, params, uploadBytes, fileName, partFileName);
        } finally {
            if (client.getConnectionManager() != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Builds the request once and reuses it on every attempt, returning the whole response body.
     */
    private static byte[] download(
            DefaultHttpClient client,
            String url,
            Map<String, String> params,
            byte[] uploadBytes,
            String fileName,
            String partFileName
    ) throws DownloaderException {
        byte[] result = new byte[0];
        HttpUriRequest method;
        // With both params and bytes null the request is a GET, so any query must already be in
        // the URL.
        if (params == null && uploadBytes == null) {
            method = new HttpGet(url);
        } else {
            HttpPost methodPost = new HttpPost(url);
            method = methodPost;
            try {
                if (params != null) {
                    List<NameValuePair> nvps = new ArrayList<>();
                    Set<Map.Entry<String, String>> entries = params.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    }
                    methodPost.setEntity(new UrlEncodedFormEntity(nvps));
                }
                // If both params and bytes are given, this second setEntity replaces the form
                // entity, so the form fields are not sent.
                if (uploadBytes != null) {
                    MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    mpe.addPart(fileName, new ByteArrayBody(uploadBytes, partFileName));
                    methodPost.setEntity(mpe);
                }
            } catch (UnsupportedEncodingException e) {
                // UrlEncodedFormEntity throws this when the default encoding is unsupported; this
                // failure is not retried.
                Log.w(Downloader.class, "Android encoding error", e);
                throw new DownloaderException("Android encoding error", DownloaderException.Type.INTERNAL, e);
            }
        }
        // tryAgain starts true so that the first pass runs. Each pass clears it, and only a
        // retryable failure sets it again through tryOrThrow, so a success ends the loop.
        TryOrThrow tot = new TryOrThrow();
        while (tot.tryAgain && tot.tryCount < 3) {
            tot.tryAgain = false;
            try {
                // Timeouts of 5000 ms, for connecting and for each socket read, are set on every
                // attempt and replace the client's params.
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                client.setParams(httpParams);
                HttpResponse response = client.execute(method);
                // An error status is a failure, not an answer; it is not tried again.
                int status = response.getStatusLine().getStatusCode();
                if (status >= 400) {
                    // DownloaderException is not an IOException, so none of the catches below take
                    // it and it leaves the method at once.
                    throw new DownloaderException("HTTP status " + status, DownloaderException.Type.SERVER_TEMPORARY);
                }
                InputStream is = response.getEntity().getContent();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Copies the body 1000 bytes at a time until read returns -1; a read of 0 simply
                // loops again.
                byte[] t = new byte[1000];
                while (true) {
                    int count = is.read(t);
                    if (count < 0) {
                        break;
                    }
                    bos.write(t, 0, count);
                }
                result = bos.toByteArray();
                bos.close();
            } catch (SSLPeerUnverifiedException e) {
                Log.w(Downloader.class, "SSLPeerUnverifiedException", e);
                // Retryable failures go through tryOrThrow. With three failures in a row the third
                // exception is thrown; the earlier ones are only counted.
                tot.tryOrThrow(new DownloaderException("Unverified cert.", DownloaderException.Type.SERVER_TEMPORARY, e));
            } catch (SSLException e) {
                Log.w(Downloader.class, "SSLException", e);
                tot.tryOrThrow(new DownloaderException("SSL error", DownloaderException.Type.CONNECTION_ERROR, e));
            } catch (ConnectTimeoutException e) {
                Log.w(Downloader.class, "ConnectTimeoutException", e);
                tot.tryOrThrow(new DownloaderException("Timeout error", DownloaderException.Type.CONNECTION_ERROR, e));
            } catch (ClientProtocolException e) {
                Log.w(Downloader.class, "Client protocol exception", e);
                tot.tryOrThrow(new DownloaderException("ClientProtocol error", DownloaderException.Type.SERVER_TEMPORARY, e));
            } catch (SocketException e) {
                Log.w(Downloader.class, "SocketException", e);
                tot.tryOrThrow(new DownloaderException("SocketException", DownloaderException.Type.CONNECTION_ERROR, e));
            } catch (UnknownHostException e) {
                Log.w(Downloader.class, "UnknownHostException", e);
                tot.tryOrThrow(new DownloaderException("UnknownHostException", DownloaderException.Type.CONNECTION_ERROR, e));
            } catch (IOException e) {
                // Any other I/O error, such as a broken read of the body, is reported as INTERNAL
                // without a retry.
                Log.w(Downloader.class, "IOException on executing", e);
                throw new DownloaderException("IO error", DownloaderException.Type.INTERNAL, e);
            }
        }
        // tryCount holds the number of retried failures before the success. For example, two
        // timeouts followed by a success log "Try Count: 2".
        if (tot.tryCount > 0) {
            Log.i(Downloader.class, "Try Count: " + tot.tryCount);
        }
        return result;
    }

    /**
     * The loop and its catch blocks share this state. tryCount reaching 3 stops the loop by
     * throwing, so the loop's tryCount < 3 condition never ends it on its own.
     */
    private static class TryOrThrow {
        public boolean tryAgain = true;
        public int tryCount = 0;

        void tryOrThrow(DownloaderException e) throws DownloaderException {
            tryAgain = true;
            tryCount++;
            if (tryCount >= 3) {
                throw e;
            }
        }
    }
}
