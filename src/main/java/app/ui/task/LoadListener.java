package app.ui.task;

/**
 * A job run by TaskQueue on its worker thread.
 */
public interface LoadListener {
    void load();
}
