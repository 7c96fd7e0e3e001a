/*
 * Builds a JavaScript call that passes the dragged object's hovered id to window.core.triggerEvent
 * under the object's proxy id, then evaluates it through the view proxy manager.
 */
package app.camera.marker;

import app.scene.manager.ViewProxyManager;

/**
 * Fires the OBJECT_DRAG_DROP event of a dragged object
 */
public class DragDropTask implements Runnable {
	public final DraggableObject view;

	public DragDropTask(DraggableObject view) {
		this.view = view;
	}

	@Override
	public void run() {
		String script = "window.core.triggerEvent('" +
				view.proxyId +
				"', 'OBJECT_DRAG_DROP', ['" +
				view.hoveredId + "'])";

		((ViewProxyManager) view.manager).evaluateScript(script, null);
	}

}
