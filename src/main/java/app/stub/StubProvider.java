/*
 * Creates the shared Stub on the first getStub call, then returns it.
 */
package app.stub;

import app.stub.impl.Stub;

public class StubProvider {

    public static Stub stub;

    public static Stub getStub() {
        if (stub == null) {
            stub = new Stub();
        }
        return stub;
    }

}
