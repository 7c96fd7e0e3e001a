/*
 * Key mapper that casts each key to a proxy id string and returns the DraggableObject registered
 * under that id in the draggable's view proxy manager.
 */
package app.camera.marker;

import app.scene.manager.ViewProxyManager;
import app.collections.KeyMapper;

public class DraggableLookup implements KeyMapper {
	public final DraggableObject draggable;

	public DraggableLookup(DraggableObject draggable) {
		this.draggable = draggable;
	}

	@Override
	public Object apply(Object key) {
		String id = (String) key;
		return (DraggableObject) ((ViewProxyManager) draggable.manager).viewProxies.get(id);
	}
}
