/*
 * Pager operations that WorldFragment calls and WorldViewPager implements.
 */
package app.world;

public interface WorldViewController {
    void settle();

    void clear();

    int getCurrentPosition();

    String getCurrentWorldId();

    void setCurrentPosition(int position);
}
