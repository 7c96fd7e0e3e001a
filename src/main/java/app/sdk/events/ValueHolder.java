/*
 * Holds a mutable Integer; fail() always throws a NullPointerException via throw null.
 */
package app.sdk.events;

public class ValueHolder {
    public Integer value = 0;

    public ValueHolder(Integer value) {
        this.value = value;
    }

    public void fail() {
        throw null;
    }
}
