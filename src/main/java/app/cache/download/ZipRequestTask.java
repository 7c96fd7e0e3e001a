package app.cache.download;

import dratazo.sync.UrlConfig;
import app.stub.StubProvider;
import app.util.ThreadUtils;

import lib.async.http.PostRequest;
import lib.async.http.Request;
import lib.async.http.RequestQueue;
import lib.async.http.Response;
import lib.async.http.body.JsonBody;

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
        // The job id is derived from projectId alone, so each project has exactly one job id.
        String jobId = "socketio." + download.projectId;
        String url = host + "/api/popeye/zips/" + download.projectId + "?job_id=" + jobId;

        Request request = new PostRequest(url);
        // metadataJson is sent as the request body. If it fails to parse, failure is reported and
        // no request is sent.
        try {
            JSONObject jsonObject = new JSONObject(download.metadataJson);

            StubProvider.getStub();
            StubProvider.getStub();
            request.body = new JsonBody(jsonObject);
        } catch (JSONException e) {
            if (download.responseCallback != null) {
                download.responseCallback.onFailure(download.projectId);
            }
            return;
        }
        RequestQueue.getInstance().request(request, new RequestQueue.ResponseCallback() {
            @Override
            public void onComplete(Exception e, Object o, Object o2) {
                Response response = (Response) o;
                String responseBody = (String) o2;

                // Only the status code drives the next step, and the response body is not used.
                ThreadUtils.scheduledExecutor.execute(new StatusPollTask(ZipRequestTask.this, e, response));
            }
        });
    }
}
