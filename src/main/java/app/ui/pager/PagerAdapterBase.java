package app.ui.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

/**
 * Abstract pager adapter whose subclasses report a page count, make page objects and release them.
 */
public abstract class PagerAdapterBase {
    public DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract int getCount();

    /** Adds the page for position to container and returns its key (the page itself here). */
    public abstract Object instantiateItem(ViewGroup container, int position);
}
