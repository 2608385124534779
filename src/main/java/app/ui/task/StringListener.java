/*
 * Callback contract that passes an int value together with a String.
 */
package app.ui.task;

public interface StringListener
{
    public void onValue(int value, String string);
}
