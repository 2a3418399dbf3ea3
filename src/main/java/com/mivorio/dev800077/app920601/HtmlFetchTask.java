package com.mivorio.dev800077.app920601;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on its stream server) and reads the stream's
 * state from it. A failure is told to the callback with the stream's URL and a code (-1: no page,
 * -3: not a status page) before the failure Runnable runs.
 */
final class HtmlFetchTask extends TrackInfoTask<String, ItemResult> {
    interface ItemCallback {
        void onItemResult(ItemResult result);

        void onError(String url, int errorCode);
    }

    private final ItemCallback callback;
    private String url;
    private int errorCode;

    HtmlFetchTask(ItemCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            InputStream in = null;
            try {
                in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
                ItemResult result = ItemResult.fromHtml(page.toString("UTF-8"));
                errorCode = result == null ? -3 : 0;
                return result;
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
        }
        super.onPostExecute(result);
    }

    @Override
    void deliver(ItemResult result) {
        callback.onItemResult(result);
    }
}
