package com.zendeno.frontend.ui.base.actions;

/**
 * An action that follows the references of the selected objects in one direction.
 */
public class ReferenceDirectionAction extends ActionBase {
    private final boolean incoming;
    private final boolean outgoing;

    /**
     * The two directions are independent flags. Nothing requires exactly one to be set.
     */
    public ReferenceDirectionAction(boolean incoming, boolean outgoing) {
        this.incoming = incoming;
        this.outgoing = outgoing;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutgoing() {
        return outgoing;
    }
}
