package app.ui.pager;

import android.database.DataSetObservable;
import android.view.ViewGroup;

/**
 * Abstract pager adapter whose subclasses report a page count and release page objects.
 */
public abstract class PagerAdapterBase {
    public DataSetObservable dataSetObservable = new DataSetObservable();

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract int getCount();
}
