package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.ByteBuffer;

import java.io.Serializable;
import java.util.List;

public interface IAction extends Serializable {

    /**
     * Size of the encoding; brush actions write nothing when it is 0.
     */
    public int getLength();

    public String getActionId();

    /**
     * After calling this method action lose all data connected to it. Method call should only be used when unpacking actions
     */
    public void commit();

    /**
     * Resets caches for actions.
     */
    public void resetCache();

    /**
     * Appends data for this action in controllable format. Used for caching.
     * @param bb - ByteBuffer for appending, note: bb won't be cleared.
     */
    public void appendEncode(ByteBuffer bb, List<Addon> fileAddons);

    /**
     * Appends data for this action as a String.
     * @param sb - StringBuilder for appending, note: sb won't be cleared.
     */
    void appendEncode(StringBuilder sb, List<Addon> addons);
}
