/*
 * Asks the server which banner to show, then builds and drives the matching sub banner inside a
 * container view. The first start() launches BGetTask through the connector; the task checks the
 * network, asks ApiHelper for a user id, posts the user id, hash, screen width and language to the
 * banner-get URL, and returns the response's type and JSON text in a Bundle. handleBgetDone turns
 * that into an LgBanner or WapstartBanner. The State enum records start/stop calls made while the
 * request is pending, so the sub banner is started only if the host is still active. destroy()
 * cancels a pending request and releases the sub banner and container.
 */
package com.veltania.lg.banner;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.veltania.lg.app.ApiHelper;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;
import com.veltania.lg.share.IShareEnv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.BcTaskHelper;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

/**
 * Класс, управляющий логикой баннеров. Вне зависимости от того, как именно
 * реализованы баннеры (отображаются ли картинка, или вебвью) он реализует
 * общую логику: осуществляет запрос типа, и все данные, необходимые для показа
 * баннера, и создает конкретную реализацию показа баннера. Также реализует
 * ожидание этих данных.
 * 
 */

public class BannerController {
	/**
	 * Keys for the Bundles passed into and returned from BGetTask.
	 */
	public static final String BF_TYPE = "BannerController.type";
	public static final String BF_JSONTEXT = "BannerController.jsonText";
	public static final String BF_WIDTH = "BannerController.width";
	public static final String BF_HEIGHT = "BannerController.height";
	public static final String BF_IMAGE = "BannerController.image";
	public static final String BF_HREF = "BannerController.href";

	/**
	 * Banner kinds that the server's type string maps to; any string other than "banner" or
	 * "wapstart" gives TYPE_NONE, which creates no sub banner.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_BANNER = 1;
	private static final int TYPE_WAPSTART = 2;

	private ViewGroup mContainer;
	private IBcConnector mBcConnector;
	private IBannerEnv mEnv;

	/**
	 * Connector id of the running BGetTask; null before the request and once it has finished or
	 * been cancelled, which tells destroy() whether there is a task to cancel.
	 */
	private String mBgetTaskId;
	private ISubBanner mSubBanner;

	/**
	 * CREATED: no request yet; WAIT_ACTIVE: request pending and host started; WAIT_STOPPED:
	 * request pending and host stopped; DONE: result handled, and start/stop go to the sub banner.
	 */
	private enum State {
		CREATED, WAIT_ACTIVE, WAIT_STOPPED, DONE
	}

	/**
	 * Set by destroy(); the result callback checks it so that a late result does not touch
	 * released fields.
	 */
	private boolean mIsDestroyed;
	private State mState;

	public BannerController(ViewGroup container, IBcConnector bcConnector,
			IBannerEnv env) {
		mContainer = container;
		mBcConnector = bcConnector;
		mEnv = env;
		mState = State.CREATED;
	}

	/**
	 * The listener is for sub banners that make room for themselves (AdMobBanner); the two types
	 * this controller creates (LgBanner, WapstartBanner) sit in the container and don't use it.
	 */
	public BannerController(ViewGroup container, IBcConnector bcConnector,
			IBannerEnv env, ISubBanner.IBannerListener bannerListener) {
		this(container, bcConnector, env);
	}

	/**
	 * From CREATED this launches the request; while waiting it only changes state. Example: start,
	 * stop, then the result arrives: the state is WAIT_STOPPED, so the sub banner is built but not
	 * started until the next start() finds DONE.
	 */
	public void start() {
		switch (mState) {
		case CREATED:
			doBget();
			break;
		case WAIT_STOPPED:
			mState = State.WAIT_ACTIVE;
			break;
		case DONE:
			if (mSubBanner != null) {
				try {
					mSubBanner.start();
				} catch (BannerException er) {
					Log.w(getClass(), er);
				}
			}
			break;
		// WAIT_ACTIVE lands here, so a second start() while the request is pending is only logged.
		default:
			Log.wtf(getClass(), "Must not be in state=" + mState.toString(), null);
		}
	}

	public void stop() {
		switch (mState) {
		// A stop before any start has nothing to pause.
		case CREATED:
			break;
		case WAIT_ACTIVE:
			mState = State.WAIT_STOPPED;
			break;
		case DONE:
			if (mSubBanner != null) {
				try {
					mSubBanner.stop();
				} catch (BannerException er) {
					Log.w(getClass(), er);
				}
			}
			break;
		// WAIT_STOPPED lands here, i.e. a second stop() while the request is pending.
		default:
			Log.wtf(getClass(), "Must not be in state=" + mState.toString(), null);
		}
	}

	public void destroy() {
		if (mBgetTaskId != null) {
			mBcConnector.cancelTask(mBgetTaskId);
			mBcConnector.unsubscribeTask(mBgetTaskId);
			mBgetTaskId = null;
		}
		if (mSubBanner != null) {
			try {
				mSubBanner.destroy();
			} catch (BannerException e) {
				Log.w(getClass(), e);
			}
			mSubBanner = null;
		}
		mBcConnector = null;
		// Removes any view the sub banner added to the container.
		mContainer.removeAllViews();
		mContainer = null;
		mIsDestroyed = true;
	}

	private void doBget() {
		Listeners.IListener<Bundle> finishHandler = new Listeners.IListener<Bundle>() {
			@Override
			public void handle(@Nullable Bundle result) {
				if (!mIsDestroyed) {//simplistic mutual acccess lock
					handleBgetDone(result);
				}
			}
		};
		// The display width in pixels goes to the task as the BF_WIDTH extra; a 1080 px wide
		// screen sends width=1080.
		int width = mContainer.getContext().getResources().getDisplayMetrics().widthPixels;
		mBgetTaskId = mBcConnector.startTypicalTask(BGetTask.class, BGetTask.createIntent(width), finishHandler);
		mState = State.WAIT_ACTIVE;
	}

	/**
	 * A null result, which execute() returns when there is no user id, leaves mSubBanner null. The
	 * state still becomes DONE, so later start/stop calls do nothing instead of sending a new
	 * request.
	 */
	private void handleBgetDone(Bundle result) {
		mBgetTaskId = null;
		if (result != null) {
			int type = result.getInt(BF_TYPE, TYPE_NONE);
			String jsonText = result.getString(BF_JSONTEXT);
			mSubBanner = createSubBanner(type, jsonText);
			if (mSubBanner != null) {
				// In WAIT_STOPPED the banner is left unstarted; the next start() finds DONE and
				// starts it.
				if (mState == State.WAIT_ACTIVE) {//that means activity isn't stopping
					try {
						mSubBanner.start();
					} catch (BannerException e) {
						Log.w(getClass(), e);
					}
				}
			}
		}

		mState = State.DONE;
	}

	/**
	 * Returns null for TYPE_NONE or any unknown type. Each banner adds its own view to mContainer
	 * in its constructor.
	 */
	private ISubBanner createSubBanner(int type, String jsonText) {
		ISubBanner subBanner = null;
		switch (type) {
			case TYPE_BANNER:
				subBanner = new LgBanner(mContainer, jsonText, mBcConnector);
				break;
			case TYPE_WAPSTART:
				subBanner = new WapstartBanner(mContainer, jsonText, mEnv);
				break;
			default:
				//do nothing
		}
		return subBanner;
	}
	
    /**
     * init must run before execute, because execute reads mEnv for the context and extras and
     * mShEnI for the user data and URL.
     */
    public static class BGetTask implements IBcTask {
    	
        @Nonnull
        public static Intent createIntent(int width) {
            Intent intent = new Intent();
            intent.putExtra(BannerController.BF_WIDTH, width);
            return intent;
        }
    	
		private BcTaskEnv mEnv;
		private IShareEnv mShEnI;

		@Override
		public void init(@Nonnull BcTaskEnv env) {
			mEnv = env;
			mShEnI = new AppAgent(env.context);
		}

		@Override
		public Bundle execute() throws Exception {
			// Each failure is rethrown as BcTaskException with a key: noInternet before any call,
			// network for download errors, other for API and JSON errors.
			if (!BcTaskHelper.isNetworkAvailable(mEnv.context)) {
				throw new BcTaskException("BcTaskException.noInternet");
			}
			try {
				String auth_id = ApiHelper.getUserId(mShEnI);
				// Without a user id no request is sent, and the null result means no banner.
				return auth_id == null? null : sendRequestAndGetResult();
			} catch (ApiHelper.ApiHelperException e) {
				throw new BcTaskException("BcTaskException.other", e.getMessage(), e);
			} catch (DownloaderException e) {
				throw new BcTaskException("BcTaskException.network", e.getMessage(), e);
			} catch (JSONException e) {
				throw new BcTaskException("BcTaskException.other", e.getMessage(), e);
			}
		}

		private Bundle sendRequestAndGetResult() throws DownloaderException, JSONException {
			Bundle extras = mEnv.extras;
			String auth_id = mShEnI.getUserId();
			String auth_sig = mShEnI.getUserHash();
			Map<String, String> params = new HashMap<String, String>();
			// The user id is sent as platform_id and the hash as uid.
			params.put("platform_id", auth_id);
			params.put("uid", auth_sig);
			// Missing extras send width 0.
			int width = extras != null? extras.getInt(BF_WIDTH):0;
			params.put("width", Integer.toString(width));
			params.put("locale", Locale.getDefault().getLanguage());

			byte[] body = Downloader.download(mShEnI.getResources(), mShEnI.getSslStoreId(), mShEnI.getBGetUrl(), params);
			// getJSONObject and getString throw JSONException when "response" or its "type" is
			// missing, which execute reports as "other".
			JSONObject jObject = new JSONObject(new String(body));
			JSONObject resp = jObject.getJSONObject("response");
			String typeStr = resp.getString("type");
			Bundle b = new Bundle();
			int type = TYPE_NONE;
			if ("banner".equals(typeStr)) {
				type = TYPE_BANNER;
			} else if ("wapstart".equals(typeStr)) {
				type = TYPE_WAPSTART;				
			}
			b.putInt(BF_TYPE, type);
			// The whole response object is passed on so each sub banner reads its own fields:
			// image and href for LgBanner, timeout for WapstartBanner.
			b.putString(BF_JSONTEXT, resp.toString());
			return b;
		}
    }

}
