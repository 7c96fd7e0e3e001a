/*
 * Restores the viewer's saved state from local storage, then finishes setup on the UI thread. A
 * stored version number decides a one-time reset of the files directory. After that, cached ids
 * and per-key maps go into the publication cache, models into the publication registry, and
 * channels with a default into the channel registry, and the user session is restored. The UI step
 * records display metrics, ensures an element factory exists, and sets initialized before running
 * the done callback.
 */
package viewer.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;

import app.channel.ChannelRegistry;
import app.channel.socket.PublicationSocket;
import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.scene.core.ElementFactory;
import app.sdk.events.LocalStorage;
import app.stub.StubProvider;
import app.user.UserSession;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.AssetCache;
import app.util.DeviceInfo;
import app.util.ThreadUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ViewerInitTask
        implements Runnable {
	public final ViewerImpl viewer;
	public final Activity activity;
	public final Runnable done;
	
	
	public ViewerInitTask(ViewerImpl viewer, Activity activity, Runnable onReady) {
		this.viewer= viewer;
		this.activity= activity;
		this.done= onReady;
	}
	
	
	@Override
	public void run() {
		LocalStorage.getInstance().init();
		// previous stays 0 when there is no application, so the reset below runs in that case too.
		int previous= 0;
		Context app= AppContext.getApplication();
		if (app != null) {
			previous= app.getSharedPreferences("psc_prefs", 0)
				.getInt("psc_sdk_version", 0);
		}
		// Any stored value below 6, including 0 when none was stored, deletes the whole files
		// directory and reinitializes the asset cache. A failed delete is reported, and the asset
		// cache is still reinitialized.
		if (previous < 6) {
			// remove data written by older SDK versions
			try {
				File folder= new File(AppUtils.getFilesDirPath());
				FileUtils.deleteDirectory(folder);
				StubProvider.getStub();
			} catch (Throwable t) {
				StubProvider.getStub().report(t);
			}
			AssetCache.initCache();
		}
		// Any stored value other than 6 is overwritten with 6, including a higher one, and apply
		// writes it asynchronously.
		if (previous != 6) {
			app= AppContext.getApplication();
			if (app != null) {
				SharedPreferences.Editor editor= app
					.getSharedPreferences("psc_prefs", 0).edit();
				editor.putInt("psc_sdk_version", 6);
				editor.apply();
			}
		}
		
		PublicationCache cache= PublicationCache.getInstance();
		try {
			Object savedList= LocalStorage.getInstance().loadObject("_g", ArrayList.class);
			File folder= new File(AppUtils.getFilesDirPath() + File.separator);
			if (savedList != null) {
				cache.publicationIds= (ArrayList) savedList;
			}
			if (folder.exists()) {
				File[] files= folder.listFiles();
				if (files != null) {
					for (File file : files) {
						String key= LocalStorage.getInstance().keyFromFile(file);
						if (key != null) {
							// keys without a leading underscore hold maps keyed by numbers
							boolean numericKeys= !key.startsWith("_");
							boolean dpKey= key.startsWith("_dp_");
							// Files whose key starts with neither an underscore nor "_dp_" are
							// loaded, and so are "_dp_" files. Other underscore keys such as "_p"
							// are skipped here, as are files for which keyFromFile returns null.
							if (numericKeys || dpKey) {
								HashMap stored= (HashMap) LocalStorage.getInstance()
									.readObject(file, HashMap.class);
								if (stored != null) {
									// The TreeMap sorts entries by key. For numeric keys the
									// strings "10" and "9" become Long 10 and 9, so 9 comes first.
									// An entry whose key fails to convert is dropped on its own,
									// and the rest of the file is kept.
									TreeMap sorted= new TreeMap<>();
									for (Map.Entry entry : (Set<Map.Entry>) stored.entrySet()) {
										try {
											sorted.put(numericKeys
													? Long.valueOf((String) entry.getKey())
													: (Serializable) entry.getKey(),
												entry.getValue());
										} catch (Exception ignored) {
										}
									}
									cache.dataStore.put(key, sorted);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			StubProvider.getStub().report(e);
		}
		
		PublicationRegistry registry= PublicationRegistry.getInstance();
		ArrayList publications= (ArrayList) LocalStorage.getInstance()
			.loadObject("_p", ArrayList.class);
		if (publications != null) {
			for (Object item : publications) {
				if (item instanceof HashMap) {
					// Only HashMap items become publication models; items of any other type are
					// skipped.
					registry.addOrUpdate(new PSCPublicationModel((HashMap) item));
				}
			}
		}
		
		ChannelRegistry channels= ChannelRegistry.getInstance();
		Object storedChannels= LocalStorage.getInstance().loadObject("_c", ArrayList.class);
		if (storedChannels != null) {
			ArrayList models= new ArrayList<>();
			String selectedId= AppUtils.readPreference("_c_c", null);
			PSCChannelModel selected= null;
			for (HashMap params : (Collection<HashMap>) storedChannels) {
				PSCChannelModel model= new PSCChannelModel(params);
				channels.mergeModel(model);
				// If no stored channel matches the "_c_c" preference, the first stored channel is
				// chosen. It becomes the default only when the registry has none, and it is
				// fetched by id so the registry's merged instance is used.
				if (model.id.equals(selectedId)) {
					selected= model;
				}
				models.add(model);
			}
			if (selected == null && models.size() > 0) {
				selected= (PSCChannelModel) models.get(0);
			}
			if (channels.defaultChannel == null && selected != null) {
				channels.setDefaultChannel(channels.getChannelById(selected.id));
			}
		}
		
		UserSession session= UserSession.getInstance();
		Object storedUser= LocalStorage.getInstance().loadObject("_u", HashMap.class);
		if (storedUser instanceof HashMap) {
			HashMap userParams= (HashMap) storedUser;
			Object storedPassword= LocalStorage.getInstance().loadObject("_pw", String.class);
			// The session is restored only when a stored token exists next to the user map, and
			// then the socket receives that user's id.
			if (storedPassword != null) {
				session.token= (String) storedPassword;
				session.user= new PSCUserModel(userParams);
			}
			if (session.token != null) {
				PublicationSocket.getInstance().setUserId(session.user.id);
			}
		}
		
		ThreadUtils.runOnUiThread(
			new Runnable() {
				@SuppressWarnings("deprecation")
				public void run() {
					Display vmDisplay= activity.getWindowManager()
						.getDefaultDisplay();
					DisplayMetrics dm= new DisplayMetrics();
					vmDisplay.getMetrics(dm);
					DeviceInfo.density= dm.density;
					DeviceInfo.screenHeightFlag= dm.widthPixels;
					DeviceInfo.lowMemFlag= dm.heightPixels;
					
					try {
						android.graphics.Point outSize
							= new android.graphics.Point();
						// When getRealSize succeeds, the real display size replaces the metrics
						// values; on an exception the metrics width and height are kept.
						vmDisplay.getRealSize(outSize);
						DeviceInfo.screenHeightFlag= outSize.x;
						DeviceInfo.lowMemFlag= outSize.y;
					} catch (Exception exception) {
						DeviceInfo.screenHeightFlag= dm.widthPixels;
						DeviceInfo.lowMemFlag= dm.heightPixels;
					}
					
					DeviceInfo.supportsOpenGlEs3();
					DeviceInfo.getMaxTextureSize();
					DeviceInfo.isVmV2();
					
					if (ElementFactory.instance == null) {
						ElementFactory.instance= new ElementFactory();
					}
					// initialized is set before done runs, so getCurrentUser already works inside
					// the callback.
					ViewerInitTask.this.viewer.initialized= true;
					
					Runnable cb= ViewerInitTask.this.done;
					if (cb != null) {
						cb.run();
					}
				}
			}
		);
	}
}
