/*
 * Both methods throw a NullPointerException through throw null, so subclasses must override any
 * method that gets called.
 */
package sync.file;

import com.dratazo.sdk.external.PSCException;

public class FileCacheListener {
    public void onSuccess() { throw null; }

    public void onError(PSCException exception) { throw null; }

}
