/*
 * Contract for turning an encoded drawing into a stored one and returning its id.
 */
package com.veltania.lg.download;

import com.veltania.lg.app.storage.model.DecodeException;
import com.veltania.tools.errors.OutOfMemoryException;
import com.veltania.tools.events.Dispatchers;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners.IListenerInt;

public interface IDecoder {
    /**
     * Shared -1 sentinel returned when nothing was stored, e.g. after a cancel or a failed hash
     * check.
     */
    @Nonnull Long NO_RESULT = Dispatchers.getNonnulLong(-1);
    @Nonnull Long decodeAndSave(int deviceWidth, int deviceHeight, String encoded, ICancelledInfo cancelledInfo,
                                IListenerInt progressListener) throws DecodeException, OutOfMemoryException;
}
