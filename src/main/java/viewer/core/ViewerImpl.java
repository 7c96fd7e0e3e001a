/*
 * Public viewer facade that keeps no data of its own and reads or updates shared singletons: the
 * user session, channel registry, publication registry and callback dispatcher. The initialized
 * flag gates getCurrentUser, and ViewerInitTask sets it on the UI thread once stored state is
 * restored. Channel methods either return a registered channel or register one from parameters,
 * and delegate changes are queued to a background thread.
 */
package viewer.core;

import android.app.Application;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import app.channel.ChannelRegistry;
import app.publication.cache.PublicationRegistry;
import app.sdk.events.ActivityTracker;
import app.sdk.events.AddPublicationDelegateTask;
import app.sdk.events.CallbackDispatcher;
import app.sdk.events.RemovePublicationDelegateTask;
import app.user.PandaUser;
import app.user.UserSession;
import app.util.AppContext;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ViewerImpl
        extends PSCViewer {
	/** Set to true on the UI thread once initialization has finished. */
	public boolean initialized= false;
	public ActivityTracker activityTracker;
	public Class menuFragmentClass;
	
	
	public ViewerImpl() {
	}
	
	
	/**
	 * Returns null until initialization finishes, even when a session user exists. On first access
	 * it attaches a PandaUser to the model, so later calls return that same object.
	 */
	public PSCUser getCurrentUser() {
		if (!this.initialized) {
			return null;
		}
		PSCUserModel userObj= UserSession.getInstance().getCurrentUser();
		if (userObj != null) {
			if (userObj.user == null) {
				userObj.user= new PandaUser();
			}
			return userObj.user;
		}
		return null;
	}
	
	public PSCChannel getCurrentChannel() {
		return ChannelRegistry.getInstance().defaultChannel;
	}
	
	/**
	 * Returns null with no application, no stored channel parameters or no "channel_id". A known
	 * id returns the registered channel; an unknown id registers the whole parameter map.
	 */
	public PSCChannel getDefaultChannel() {
		Application application= AppContext.getApplication();
		PSCChannel channel= null;
		if (application == null) {
			return null;
		}
		ChannelRegistry registry= ChannelRegistry.getInstance();
		HashMap<String, String> params= registry.channelParams;
		if (params != null) {
			String channelId= params.get("channel_id");
			if (channelId != null) {
				channel= registry.getChannelById(channelId);
				if (channel == null) {
					channel= registry.registerChannel(registry.channelParams);
				}
			}
		}
		return channel;
	}
	
	public PSCChannel getChannel(JSONObject params) {
		ChannelRegistry registry= ChannelRegistry.getInstance();
		PSCChannel channel= null;
		// Each field is copied under its plain name, and the colon-prefixed key is read only when
		// the plain one is absent, so {":channel_id": "7"} becomes {"channel_id": "7"}.
		// "~referring_link" has no prefixed form.
		HashMap map= new HashMap<>();
		try {
			if (params.has("channel_id")) {
				map.put("channel_id", params.get("channel_id"));
			} else if (params.has(":channel_id")) {
				map.put("channel_id", params.get(":channel_id"));
			}
			if (params.has("channel_token")) {
				map.put("channel_token", params.get("channel_token"));
			} else if (params.has(":channel_token")) {
				map.put("channel_token", params.get(":channel_token"));
			}
			if (params.has("channel_name")) {
				map.put("channel_name", params.get("channel_name"));
			} else if (params.has(":channel_name")) {
				map.put("channel_name", params.get(":channel_name"));
			}
			if (params.has("channel_icon_id")) {
				map.put("channel_icon_id", params.get("channel_icon_id"));
			} else if (params.has(":channel_icon_id")) {
				map.put("channel_icon_id", params.get(":channel_icon_id"));
			}
			if (params.has("~referring_link")) {
				map.put("~referring_link", params.get("~referring_link"));
			}
			if (params.has("revoke_token")) {
				map.put("revoke_token", params.get("revoke_token"));
			} else if (params.has(":revoke_token")) {
				map.put("revoke_token", params.get(":revoke_token"));
			}
			// Any exception while reading or registering leaves channel null, so callers get null
			// rather than an error.
			channel= registry.registerChannel(map);
		} catch (Exception ignored) {
		}
		return channel;
	}
	
	public ArrayList<PSCChannel> getChannels() {
		ChannelRegistry registry= ChannelRegistry.getInstance();
		// Returns a new list built from the registry's values, or null when that map is absent.
		return registry.channelsByModel != null
			? new ArrayList<>(registry.channelsByModel.values()) : null;
	}
	
	public PSCPublication getPublication(String crcId) {
		return PublicationRegistry.getInstance().findPublicationById(crcId);
	}
	
	public PSCPublication getCurrentDisplayingPublication() {
		return PublicationRegistry.getInstance().currentPublication;
	}
	
	public void addPublicationDelegate(PSCPublicationDelegate delegate) {
		CallbackDispatcher dispatcher= CallbackDispatcher.getInstance();
		// Registration runs on a background thread, so the delegate may not be registered yet when
		// this returns.
		ThreadUtils.runInBackground(new AddPublicationDelegateTask(dispatcher, delegate));
	}
	
	public void removePublicationDelegate(PSCPublicationDelegate delegate) {
		CallbackDispatcher dispatcher= CallbackDispatcher.getInstance();
		ThreadUtils.runInBackground(new RemovePublicationDelegateTask(dispatcher,
			delegate));
	}
}
