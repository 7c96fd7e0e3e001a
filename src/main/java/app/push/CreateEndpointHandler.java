package app.push;

import app.stub.StubProvider;
import app.util.AppUtils;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

/**
 * Stores the endpoint created for the device token, with the application ARN it was created
 * under, then subscribes every channel to its topic.
 */
public class CreateEndpointHandler implements AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult> {

    public final PushManager manager;
    public final String applicationArn;

    public CreateEndpointHandler(PushManager manager, String applicationArn) {
        this.manager = manager;
        this.applicationArn = applicationArn;
    }

    @Override
    public void onError(Exception exception) {
        StubProvider.getStub();
    }

    @Override
    public void onSuccess(CreatePlatformEndpointRequest request, CreatePlatformEndpointResult result) {
        AppUtils.putPref("kPSCApplicationEndPoint", result.getEndpointArn());
        AppUtils.putPref("kPSCApplicationArn", this.applicationArn);
        this.manager.subscribeAllChannels();
    }

}
