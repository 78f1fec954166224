package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;

import java.util.List;

/**
 * NOT THREAD SAFE
 */
public abstract class Action implements IAction {
    private static final long serialVersionUID = 5L;

    private String actionId;

    @Override
    public String getActionId() {
        return actionId;
    }

    /**
     * No cache is kept here; subclasses that cache override this.
     */
    @Override
    public void resetCache() {
    }

    /**
     * Appends data for this action to {@code bb}, built from its StringBuilder encoding.
     * @param bb - ByteBuffer for appending, note: bb won't be cleared.
     */
    @Override
    public void appendEncode(ByteBuffer bb, List<Addon> fileAddons) {
        // Bridges to the StringBuilder encoding, which each subclass supplies.
        StringBuilder answerBuilder = new StringBuilder();
        appendEncode(answerBuilder, fileAddons);
        bb.append(answerBuilder.toString());
    }

    void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Must decode this action
     * @param encoded -  encoded string of this action
     * @param saveEncoded - does ecoded must be saved for subsequent encode calls
     * @throws DecodeException - if cannot decode action
     */
    abstract void decode(String encoded, boolean saveEncoded) throws DecodeException;
}
