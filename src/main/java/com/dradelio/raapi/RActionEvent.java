/*
 * Immutable carrier of one decoded action with its direction and source, handed to
 * RActionListener.actionReceived; listeners read the three values through the getters.
 */
package com.dradelio.raapi;

import com.dradelio.action.ActionDirection;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionSource;

/** One action passed to RActionListeners. */
public class RActionEvent {

    private final RAction action;
    private final ActionDirection direction;
    private final RActionSource source;

    /**
     * Stores the arguments as given, null included; nothing changes them afterwards.
     */
    public RActionEvent(RAction action, ActionDirection direction, RActionSource source) {
        this.action = action;
        this.direction = direction;
        this.source = source;
    }

    public RAction getAction() {
        return action;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    public RActionSource getSource() {
        return source;
    }
}
