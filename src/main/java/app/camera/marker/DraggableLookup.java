package app.camera.marker;

import app.scene.manager.ViewProxyManager;
import f.g.c.a_2;

public class DraggableLookup implements a_2 {
	public final DraggableObject draggable;

	public DraggableLookup(DraggableObject draggable) {
		this.draggable = draggable;
	}

	@Override
	public Object a(Object key) {
		String id = (String) key;
		// Returns null for an unregistered id. A registered proxy that is not a DraggableObject
		// throws ClassCastException.
		return (DraggableObject) ((ViewProxyManager) draggable.callback).viewProxies.get(id);
	}
}
