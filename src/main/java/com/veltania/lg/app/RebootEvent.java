/*
 * Enum with a single constant, FULL_REBOOT, naming a full reboot event.
 */
package com.veltania.lg.app;

public enum RebootEvent
{
    FULL_REBOOT,
}
