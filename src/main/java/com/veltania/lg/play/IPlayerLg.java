/*
 * Lg data that also keeps a default playback speed, which can be read and changed.
 */
package com.veltania.lg.play;

import com.veltania.lg.app.storage.ILg;

public interface IPlayerLg extends ILg{

	public int getSpeedDefault();

	public void setSpeedDefault(int speed);

}
