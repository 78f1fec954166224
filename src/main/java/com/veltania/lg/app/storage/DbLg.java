/*
 * LGBase value that also carries a numeric database id, returned through getLgId for the player.
 * It can be built from internal addons or from a width and height.
 */
package com.veltania.lg.app.storage;

import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.play.IPlayerLg;

public class DbLg extends LGBase implements IPlayerLg {
	private static final long serialVersionUID = 1L;

	private long mLgId;

	public DbLg(long lgId, String internalAddons) {
		super(internalAddons);

		mLgId = lgId;
	}

    public DbLg(long lgId, int width, int height) {
        super(width, height);

        mLgId = lgId;
    }

	@Override
	public long getLgId() {
		return mLgId;
	}

}
