/*
 * Asks the server to build a project's zip. It POSTs the download's metadata JSON to a URL
 * carrying a job id built from the project id, then hands the reply to StatusPollTask on the
 * scheduled executor.
 */
package app.cache.download;

import dratazo.sync.UrlConfig;
import app.stub.StubProvider;
import app.util.ThreadUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipRequestTask implements Runnable {
    public final PublicationDownload download;

    public ZipRequestTask(PublicationDownload download) {
        this.download = download;
    }

    @Override
    public void run() {
        String host = UrlConfig.getHost();
        // For example, project p1 gives the job id "socketio.p1".
        String jobId = "socketio." + download.projectId;
        String url = host + "/api/popeye/zips/" + download.projectId + "?job_id=" + jobId;

        AsyncHttpRequest request = new AsyncHttpPost(url);
        try {
            JSONObject jsonObject = new JSONObject(download.metadataJson);

            StubProvider.getStub();
            StubProvider.getStub();
            request.setBody(new JSONObjectBody(jsonObject));
        } catch (JSONException e) {
            // Metadata that cannot be parsed as a JSON object reports failure at once, and no
            // request is sent.
            if (download.responseCallback != null) {
                download.responseCallback.onFailure(download.projectId);
            }
            return;
        }
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String responseBody) {

                // The reply is handed to the executor, and StatusPollTask decides between success,
                // retry polling and failure.
                ThreadUtils.scheduledExecutor.execute(new StatusPollTask(ZipRequestTask.this, e, response));
            }
        });
    }
}
