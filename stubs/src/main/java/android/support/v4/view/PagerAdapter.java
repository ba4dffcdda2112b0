// Replacement for android.support.v4.view.PagerAdapter (support library, not served by any registry we reach): supplies the pages of ViewPager.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter
{
    private final DataSetObservable observable = new DataSetObservable();

    /** Number of pages. */
    public abstract int getCount();

    /** Whether view is the page view of the object returned by instantiateItem. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Creates the page at position, adds its view to container and returns its key object. */
    public Object instantiateItem(ViewGroup container, int position)
    {
        throw new UnsupportedOperationException("instantiateItem must be implemented");
    }

    /** Removes the page at position from container. */
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        throw new UnsupportedOperationException("destroyItem must be implemented");
    }

    /** Tells the adapter which page is the current one. */
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
    }

    /** Tells the pager that the pages changed. */
    public void notifyDataSetChanged()
    {
        observable.notifyChanged();
    }

    /**
     * Package-private here; the library offers public registerDataSetObserver and
     * unregisterDataSetObserver instead.
     */
    void registerObserver(DataSetObserver observer)
    {
        observable.registerObserver(observer);
    }

    void unregisterObserver(DataSetObserver observer)
    {
        observable.unregisterObserver(observer);
    }
}
