/*
 * Holds a shared alert that pairs the title and message strings shown when a VK action is disabled
 * by the user.
 */
package com.veltania.lg.share;

import com.veltania.lg.R;
import com.veltania.lg.app2.activity.AlertMessage;

public class ShareMessages {
    public static final AlertMessage VK_ACTION_DISABLED
        = new AlertMessage(R.string.dialogShareError_VkActionDisabledByUserTitle,
            R.string.dialogShareError_VkActionDisabledByUserMessage);
}
