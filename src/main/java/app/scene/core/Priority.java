/*
 * Four levels for Element.scheduleAttach, declared IMMEDIATE to LOW with ordinals 0 to 3.
 */
package app.scene.core;

public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW
}
