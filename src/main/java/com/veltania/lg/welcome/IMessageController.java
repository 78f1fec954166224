/*
 * Contract for objects that put a message into the bottom TextView, return the handler to run when
 * it is used, and report whether they actually displayed it.
 */
package com.veltania.lg.welcome;

import android.content.Context;
import android.widget.TextView;

import com.veltania.lg.app.AppAgent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

public interface IMessageController {
    boolean isDisplayed();
    @Nullable Listeners.IListenerVoid fillBottomArea(@Nullable TextView xTextView,
                                                     @Nonnull Context xContext,
                                                     @Nonnull String xMessage,
                                                     @Nonnull AppAgent xAppAgent);
}
