package app.book;

/**
 * Login phase as seen by the home page's login bar: WidgetFactory moves nextPhase to 2 on login
 * and back to 0 on logout while phase is 0.
 */
public final class GameState {
    public int phase;
    public int nextPhase;
}
