package wml.node;

/**
 * A card event (k, ontimer, onenterbackward, onevent) and the action it runs after its delay.
 * The delay stays negative until a timer or the parser sets it.
 */
public final class Event extends Node {
    private Action action;
    private int delay = -1;

    public Event() {
        kind = 7; // event
    }

    public final void addAction(Action action) {
        this.action = action;
    }

    public final Action getAction() {
        return action;
    }

    public final int getDelay() {
        return delay;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }
}
