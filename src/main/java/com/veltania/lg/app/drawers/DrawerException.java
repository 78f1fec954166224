package com.veltania.lg.app.drawers;

/**
 * Checked exception that drawers throw when they reject an action. INCORRECT_ACTION_TYPE is the
 * message used for a wrong type.
 */
public class DrawerException extends Exception
{
    public static final String INCORRECT_ACTION_TYPE = "Incorrect action type";

    private static final long serialVersionUID = 1L;

    public DrawerException( String description )
    {
        super( description );
    }
}
