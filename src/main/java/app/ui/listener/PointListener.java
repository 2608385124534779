/*
 * Callback contract that hands one x, y coordinate pair to an implementer.
 */
package app.ui.listener;

public interface PointListener
{
    public void onPoint(int x, int y);
}
