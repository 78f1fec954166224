/*
 * Something that shows a dialog on demand; ShareDialog's show starts ShareActivity.
 */
package com.veltania.lg.share;

public interface IDialogStarter {
    void show();
}
