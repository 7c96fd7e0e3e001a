/*
 * Carries a result callback across a binder transaction as a Parcelable. The writing side lazily
 * creates a CallbackStub and writes its binder into the parcel. The reading side rebuilds the
 * holder from that binder as an IResultReceiver, so its send calls reach the stub, which hands
 * each result to dispatchResult, either directly or through a DispatchTask posted to handler.
 */
package app.binder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class CallbackHolder implements Parcelable {
    public static final Creator<CallbackHolder> CREATOR = new Creator<CallbackHolder>() {
        public CallbackHolder createFromParcel(Parcel parcel) {
            return new CallbackHolder(parcel);
        }

        public CallbackHolder[] newArray(int size) {
            return new CallbackHolder[size];
        }
    };
    public final Handler handler = null;
    public IResultReceiver callback;

    public CallbackHolder(Parcel in) {
        // Reading side: wraps the binder written by writeToParcel, so send here goes back to the
        // writer's CallbackStub.
        this.callback = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Locking makes concurrent writes share one stub instead of each creating its own.
        synchronized (this) {
            // Lazily create the local binder that receives results from the other side
            if (this.callback == null) {
                this.callback = new CallbackStub();
            }
            dest.writeStrongBinder(this.callback.asBinder());
        }
    }

    public class CallbackStub extends IResultReceiver.Stub {
        @Override
        public void send(int xCode, Bundle extras) {
            Handler handler = CallbackHolder.this.handler;
            // handler is final and null, so this branch always calls dispatchResult directly on
            // the thread that delivered the call.
            if (handler != null) {
                handler.post(CallbackHolder.this.new DispatchTask(xCode, extras));
            } else {
                CallbackHolder.this.dispatchResult(xCode, extras);
            }
        }
    }

    public void dispatchResult(int xCode, Bundle extras) {
    }

    public class DispatchTask implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public DispatchTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run() {
            CallbackHolder.this.dispatchResult(this.resultCode, this.resultData);
        }
    }
}
