/*
 * Registers the device for push notifications through Amazon SNS and keeps per-channel topic
 * subscriptions, storing progress in preferences through AppUtils. register compares the default
 * channel's push config with the stored values and clears subscriptions when they differ. It then
 * checks Google Play services and either uses a stored device token or starts a
 * TokenRegistrationTask to fetch one from a separate FirebaseApp. createEndpoint asks SNS to
 * create a platform endpoint for that token, or, when one is already stored, subscribes every
 * channel to its topic. Subscription ARNs are kept per channel under "kPSCAWSTopicArn-<channel
 * id>", which unsubscribeChannel reads back and removes.
 */
package app.push;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.channel.ChannelRegistry;
import app.stub.StubProvider;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.ThreadUtils;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PushManager {

    /**
     * register passes this to FirebaseApp.initializeApp and, on API 26 and later, uses it to
     * create the notification channel, so it must be set before register reaches token setup.
     */
    public static Context context;
    public static PushManager instance;

    /**
     * The same region is used for the Cognito credentials and the SNS client.
     */
    public static final Regions REGION = Regions.EU_WEST_1;
    public AmazonSNSAsyncClient snsClient = null;

    /**
     * Without an Application, snsClient stays null, and each SNS request below is then skipped by
     * its null check.
     */
    public PushManager() {
        Regions regions = PushManager.REGION;
        Application application = AppContext.getApplication();
        if (application != null) {
            // Credentials come from a Cognito identity pool in the same region; the caching
            // provider keeps them between calls.
            CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                    application,
                    "eu-west-1:00000000-0000-0000-0000-000000000000",
                    regions
            );
            this.snsClient = new AmazonSNSAsyncClient(credentials);
            this.snsClient.setRegion(Region.getRegion(regions));
        }
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Reads the channel's pushNotifications map. In the "GCM" list, the first entry with a String
     * token supplies the application ARN, sender id and app id; in the "topic" list, the first
     * such entry supplies the topic ARN. The result uses the keys kPSCGCMSenderId,
     * kPSCApplicationArn, kPSCGCMAppId and kPSCAWSTopicArn, leaves out missing values, and is
     * empty for a null channel.
     */
    public final HashMap<String, String> collectPushTokens(PSCChannel channel) {
        HashMap<String, String> tokensToUse = new HashMap<>();
        if (channel != null) {
            PSCChannelModel channelModel = ChannelRegistry.getInstance().getModelOf(channel);
            String gcmArn = null;
            String gcmSenderId = null;
            String gcmAppId = null;
            String awsArn = null;

            if (channelModel != null) {
                HashMap pushNotifications = channelModel.pushNotifications;
                if (pushNotifications != null) {

                    Set<String> keys = pushNotifications.keySet();
                    for (String key: keys) {
                        if (key != null && (key.equals("GCM") || key.equals("topic"))) {
                            ArrayList<HashMap> topics = (ArrayList<HashMap>)pushNotifications.get(key);
                            if (topics != null) {
                                for (HashMap topic: topics) {
                                    if (topic != null && topic.containsKey("token")) {
                                        Object obj = topic.get("token");
                                        if (obj instanceof String) {
                                            if (key.equals("GCM")) {
                                                gcmArn = (String)obj;
                                                // Sender id and app id come only from the same entry
                                                // as the token; a non-String value leaves them null.
                                                obj = topic.get("senderId");
                                                Object objAppId = topic.get("appId");
                                                if (obj instanceof String) {
                                                    gcmSenderId = (String)obj;
                                                }
                                                if (objAppId instanceof String) {
                                                    gcmAppId = (String)objAppId;
                                                }
                                                break;
                                            }
                                            else {
                                                awsArn = (String)obj;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // GCM values are returned only for the default channel, and only when both ARN and
            // sender id are present. For example, a non-default channel with a GCM entry yields at
            // most kPSCAWSTopicArn.
            if (channel.isDefault()) {
                if (gcmArn != null && gcmSenderId != null) {
                    tokensToUse.put("kPSCGCMSenderId", gcmSenderId);
                    tokensToUse.put("kPSCApplicationArn", gcmArn);
                    if (gcmAppId != null) {
                        tokensToUse.put("kPSCGCMAppId", gcmAppId);
                    }
                }
            }

            if (awsArn != null) {
                tokensToUse.put("kPSCAWSTopicArn", awsArn);
            }
        }
        return tokensToUse;
    }

    /**
     * Takes the application ARN from the default channel's config; without it nothing happens. If
     * neither an endpoint nor an ARN is stored, SNS is asked to create an endpoint for the token,
     * and CreateEndpointHandler gets the ARN for the reply. If either one is stored, all channels
     * are subscribed instead.
     */
    public final void createEndpoint(String token) {
        PSCViewer viewer = PSCViewer.getInstance();
        PSCChannel defaultChannel = viewer.getDefaultChannel();
        HashMap<String, String> params = collectPushTokens(defaultChannel);
        String endpointArn = params.get("kPSCApplicationArn");
        if (endpointArn != null) {
            String storedEndPoint = AppUtils.getStringPref("kPSCApplicationEndPoint");
            String storedArn = AppUtils.getStringPref("kPSCApplicationArn");
            if (storedEndPoint == null && storedArn == null) {
                CreatePlatformEndpointRequest cper = new CreatePlatformEndpointRequest();
                cper.setToken(token);
                cper.setPlatformApplicationArn(endpointArn);
                AmazonSNSAsyncClient sns = this.snsClient;
                if (sns != null) {
                    CreateEndpointHandler handler = new CreateEndpointHandler(this, endpointArn);
                    sns.createPlatformEndpointAsync(cper, handler);
                }
            }
            else {
                subscribeAllChannels();
            }
        }
    }

    /**
     * Handles registration for the default channel's config, and subscribes intentChannel only
     * when nothing has changed. clearSubscriptions runs before the Play services check, so a
     * config change drops stored state even when Play services are unavailable.
     */
    public void register(PSCChannel intentChannel) {
        final PushManager pushManager = PushManager.this;
        PSCViewer viewer = PSCViewer.getInstance();
        PSCChannel defaultChannel = viewer.getDefaultChannel();
        HashMap<String, String> params = pushManager.collectPushTokens(defaultChannel);

        String storedArn = AppUtils.getStringPref("kPSCApplicationArn");
        String storedGcmSender = AppUtils.getStringPref("kPSCGCMSenderId");
        String paramArn = params.get("kPSCApplicationArn");
        String paramGcmSender = params.get("kPSCGCMSenderId");

        if (paramArn != null && paramGcmSender != null) {

            // The endpoint is rebuilt unless both the stored ARN and the stored sender id equal
            // the configured ones. For example, the same ARN with a new sender id forces an
            // update.
            boolean needToUpdateEndpoint = true;
            if (storedArn != null && storedArn.equals(paramArn)) {
                if (storedGcmSender != null && storedGcmSender.equals(paramGcmSender)) {
                    needToUpdateEndpoint = false;
                }
            }
            if (needToUpdateEndpoint) {
                clearSubscriptions();
            }

            final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            final int i = availability.isGooglePlayServicesAvailable(AppContext.getApplication());
            // 0 is ConnectionResult.SUCCESS. Any other code stops registration here, and codes the
            // user can resolve show Google's error dialog.
            if (i != 0) {
                if (availability.isUserResolvableError(i)) {
                    // Posting to the main looper lets the dialog be shown whichever thread called
                    // register.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = AppUtils.getForegroundActivity();
                            availability.getErrorDialog(activity, i, 9000).show();
                        }
                    });
                }
            } else {
                if (needToUpdateEndpoint) {
                    Application application = AppContext.getApplication();
                    if (application != null) {
                        String gcmDeviceToken = AppUtils.getStringPref("kPSCGCMDeviceToken");
                        if (TextUtils.isEmpty(gcmDeviceToken)) {
                            // Token setup needs both sender id and app id from the default
                            // channel; without them nothing more happens.
                            HashMap<String, String> tokens = collectPushTokens(PSCViewer.getInstance().getDefaultChannel());
                            String gcmSenderId = tokens.get("kPSCGCMSenderId");
                            String gcmAppId = tokens.get("kPSCGCMAppId");
                            if (gcmSenderId != null && gcmAppId != null) {

                                FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId(gcmAppId).setGcmSenderId(gcmSenderId).build();
                                // Drop a previously created secondary app, if any
                                try {
                                    // Deleting the existing "secondary" app lets initializeApp use
                                    // that name again, since it throws for a name already in use.
                                    // getInstance throws when no such app exists, and that is
                                    // ignored.
                                    FirebaseApp.getInstance("secondary").delete();
                                }
                                catch (Exception ex) {
                                }
                                FirebaseApp firebaseApp = FirebaseApp.initializeApp(context, options, "secondary");

                                // Notification channels exist from API 26 on. This one uses
                                // AppContext.getAppId() as its id and the app's label as its name,
                                // and is not created if the package lookup fails.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Context ctx = PushManager.context;
                                    PackageManager pm = ctx.getPackageManager();
                                    ApplicationInfo ai = null;
                                    try {
                                        ai = pm.getApplicationInfo(ctx.getApplicationInfo().packageName, 0);
                                    } catch (Exception ex1) {
                                    }
                                    if (ai != null) {
                                        String appName = (String)pm.getApplicationLabel(ai);
                                        NotificationChannel notificationChannel = new NotificationChannel(AppContext.getAppId(), appName, NotificationManager.IMPORTANCE_DEFAULT);
                                        NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
                                        if (notificationManager != null) {
                                            notificationManager.createNotificationChannel(notificationChannel);
                                        }
                                    }
                                }

                                // The token is fetched on ThreadUtils.backgroundExecutor, not on
                                // the calling thread. The task stores it and then creates the
                                // endpoint.
                                TokenRegistrationTask task = new TokenRegistrationTask(pushManager, firebaseApp, gcmSenderId, gcmAppId);
                                ThreadUtils.backgroundExecutor.execute(task);
                            }
                        }
                        else {
                            createEndpoint(gcmDeviceToken);
                        }
                    }
                }
                else {
                    // With unchanged config, only the requested channel is subscribed.
                    subscribeChannel(intentChannel);
                }
            }
        }
        else {
            // Without both an ARN and a sender id in the config, all stored push state and
            // subscriptions are dropped.
            clearSubscriptions();
        }
    }

    /**
     * Has an effect only once an endpoint is stored, because subscribeChannel does nothing without
     * one.
     */
    public final void subscribeAllChannels() {
        PSCViewer viewer = PSCViewer.getInstance();
        ArrayList<PSCChannel> channels = viewer.getChannels();
        if (channels != null) {
            for (PSCChannel channel: channels) {
                subscribeChannel(channel);
            }
        }
    }

    /**
     * Subscribes the stored endpoint to the channel's topic once. The per-channel key, for example
     * "kPSCAWSTopicArn-42" for channel 42, marks a finished subscription. It is written only on
     * success, so after a failed request a later call sends the request again.
     */
    public final void subscribeChannel(PSCChannel channel) {
        if (channel != null) {
            String endpoint = AppUtils.getStringPref("kPSCApplicationEndPoint");
            if (endpoint != null) {
                HashMap<String, String> params = collectPushTokens(channel);
                String topicArn = params.get("kPSCAWSTopicArn");
                if (topicArn != null) {
                    final String topicKey = String.format("%s-%s", "kPSCAWSTopicArn", channel.getId());
                    if (AppUtils.getStringPref(topicKey) == null) {
                        SubscribeRequest request = new SubscribeRequest();
                        request.setEndpoint(endpoint);
                        // With the "application" protocol, SNS delivers topic messages to the
                        // mobile platform endpoint.
                        request.setProtocol("application");
                        request.setTopicArn(topicArn);
                        AmazonSNSAsyncClient sns = this.snsClient;
                        if (sns != null) {
                            AsyncHandler<SubscribeRequest, SubscribeResult> handler = new AsyncHandler<SubscribeRequest, SubscribeResult>() {
                                @Override
                                public void onError(Exception exception) {
                                    if (StubProvider.getStub() == null) throw null;
                                }
                                @Override
                                public void onSuccess(SubscribeRequest baseRequest, SubscribeResult result) {
                                    // Stores the subscription ARN, which unsubscribeChannel needs
                                    // in order to unsubscribe.
                                    AppUtils.putPref(topicKey, result.getSubscriptionArn());
                                    if (StubProvider.getStub() == null) throw null;
                                }
                            };
                            sns.subscribeAsync(request, handler);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the stored sender id, device token, application ARN and endpoint, then unsubscribes
     * each channel. With no endpoint or ARN stored, the next createEndpoint creates a new
     * endpoint.
     */
    public final void clearSubscriptions() {
        AppUtils.removePref("kPSCGCMSenderId");
        AppUtils.removePref("kPSCGCMDeviceToken");
        AppUtils.removePref("kPSCApplicationArn");
        AppUtils.removePref("kPSCApplicationEndPoint");
        PSCViewer viewer = PSCViewer.getInstance();
        ArrayList<PSCChannel> channels = viewer.getChannels();
        if (channels != null) {
            for (PSCChannel channel: channels) {
                unsubscribeChannel(channel);
            }
        }
    }

    /**
     * The channel's stored subscription ARN is removed before the request completes, so the local
     * record is gone whether or not SNS succeeds. A channel that was never subscribed is left
     * untouched.
     */
    public final void unsubscribeChannel(PSCChannel channel) {
        if (channel != null) {
            final String topicKey = String.format("%s-%s", "kPSCAWSTopicArn", channel.getId());
            String topicArn = AppUtils.getStringPref(topicKey);

            if (topicArn != null) {
                UnsubscribeRequest request = new UnsubscribeRequest();
                request.setSubscriptionArn(topicArn);
                AppUtils.removePref(topicKey);
                AmazonSNSAsyncClient sns = this.snsClient;
                if (sns != null) {
                    AsyncHandler<UnsubscribeRequest, Void> handler = new AsyncHandler<UnsubscribeRequest, Void>() {
                        @Override
                        public void onError(Exception exception) {
                            if (StubProvider.getStub() == null) throw null;
                        }
                        @Override
                        public void onSuccess(UnsubscribeRequest baseRequest, Void result) {
                            if (StubProvider.getStub() == null) throw null;
                        }
                    };
                    sns.unsubscribeAsync(request, handler);
                }
            }
        }
    }
}
