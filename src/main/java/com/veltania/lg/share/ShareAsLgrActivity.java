/*
 * Exports a graffiti as an .lgr file from an activity with no visible window of its own. onCreate
 * reads "lgId" and starts SaveAsLgrTask through the background connector. The task opens the
 * storage, reads the graffiti data and encodes it with the app version prefix, the encoded actions
 * and its internal addons. Graffiti not marked external first get the current author info. The
 * task writes the result through publicLgr, shows the path in a toast and returns it in a bundle.
 * handleSaved opens the file as plain text when a path came back, then finishes.
 */
package com.veltania.lg.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.EncodeValues;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.StorageException;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.app2.activity.AppActivity;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcTaskException;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class ShareAsLgrActivity extends AppActivity {
    private long mLgId;
    private boolean mIsDestroyed;
    private String mSaveTaskId;

    public static class SaveAsLgrTask implements IBcTask {
        private long mLgId;
        private IShareStorage mStorage;
        private BcTaskEnv mEnv;
        /**
         * The AppAgent viewed as IShareEnv; it supplies the author info and the app version used
         * in encode.
         */
        private IShareEnv mShEnI;

        @Nonnull
        public static Intent createIntent(long lgId) {
            Intent result = new Intent();
            result.putExtra("lgId", lgId);
            return result;
        }

        @Override
        public void init(@Nonnull BcTaskEnv env) {
            Bundle extras = env.extras;
            mEnv = env;
            if (extras != null) {
                // Missing extras leave mLgId at 0; a missing key reads as -1.
                mLgId = extras.getLong("lgId", -1);
            }
            mShEnI = new AppAgent(env.context);
            mStorage = new AppAgent(mEnv.context).getDbStorage();
        }

        @Override
        public Bundle execute() throws BcTaskException {
            try {
                mStorage.open();
            } catch (StorageException ex) {
                Log.w(getClass(), ex);
                throw new BcTaskException(
                        "BcTaskException.database", ex.getMessage(), ex);
            }

            try {
                IBlockGuideStorage.LgData lgd = mStorage.getLgDataByLgId(mLgId);
                ByteBuffer bb = encode(lgd, mEnv.ph);
                // The file name is the id plus ".lgr"; for example, id 42 gives "42.lgr".
                String path = mStorage.publicLgr(mLgId + ".lgr", bb);
                if (path != null) {
                    // The toast appears only when a file path came back.
                    mEnv.bcToaster.showToast(path);
                }
                Bundle result = new Bundle();
                result.putString("path", path);
                return result;
            } catch (IOException ex) {
                Log.w(getClass(), ex);
                return null;
            } finally {
                // Runs on every path after a successful open, including thrown exceptions.
                mStorage.close();
            }
        }

        @Nonnull
        public ByteBuffer encode(IBlockGuideStorage.LgData input, Listeners.IListenerInt pl)
                throws IOException {

            // The stored internal addons bytes are decoded with the platform default charset to
            // rebuild the LGBase.
            LGBase lgBase = new LGBase(new String(input.internalAddons));

            // Graffiti marked external keep their stored author info; all others get the current
            // author written over it.
            if (!input.isExternal) {
                changeGraffitiInfo(lgBase);
            }

            // The prefix comes from the running app's version string.
            String version = EncodeValues.getVersionPrefix(mShEnI.getAppVersion());

            // The addons are written out again from lgBase, so any author change above is
            // included.
            ByteBuffer iaBuf = new ByteBuffer();
            lgBase.appendInternalAddons(iaBuf);
            // Actions are encoded from storage by the data's own id, with progress reported to pl.
            ByteBuffer actions = mStorage.encodeActions(input.lgId, pl);

            // The version prefix, the action bytes and the addons bytes are combined into one
            // buffer.
            return EncodeValues.getEncoded(version, actions, iaBuf.getBytes());
        }

        /**
         * Copies all four AuthorInfo fields into the graffiti's author info.
         */
        protected void changeGraffitiInfo(LGBase lg) {
            AuthorInfo ai = mShEnI.getAuthorInfo();
            lg.setAuthorInfo(ai.authorId, ai.platformAuthorId, ai.platformId, ai.name);
        }

    }

    public static Intent createIntent(Context context, long lgId) {
        Intent res = new Intent(context, ShareAsLgrActivity.class);
        res.putExtra("lgId", lgId);
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        mLgId = getIntent().getExtras().getLong("lgId", -1);
        // -1 is the default for a missing extra, so a negative id finishes before any task starts.
        if (mLgId < 0) {
            finish();
            return;
        }
        save();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops result delivery after destruction; mIsDestroyed also guards the
        // listener.
        if (mSaveTaskId != null) {
            getBcConnector().unsubscribeTask(mSaveTaskId);
            mSaveTaskId = null;
        }
        mIsDestroyed = true;
        super.onDestroy();
    }

    private void save() {
        Intent intent = SaveAsLgrTask.createIntent(mLgId);
        mSaveTaskId = getBcConnector().startTypicalTask(SaveAsLgrTask.class,
                intent, new Listeners.IListener<Bundle>() {
            @Override
            public void handle(@Nullable Bundle value) {
                if (!mIsDestroyed) {
                    handleSaved(value);
                }
            }
        });
    }

    private void handleSaved(Bundle result) {
        mSaveTaskId = null;
        // A null bundle, like a failed encoding or write, gives no path.
        String path = result == null ? null : result.getString("path");
        // Without a path nothing is opened, and the invisible activity finishes all the same.
        if (path != null) {
            Intent intendGallery = new Intent();
            // setDataAndType below replaces this type, so the intent goes out as "text/plain".
            intendGallery.setType("text/*"); //$NON-NLS-1$
            intendGallery.setAction(Intent.ACTION_VIEW);

            intendGallery.setDataAndType(Uri.fromFile(new File(path)),
                    "text/plain");
            startActivity(intendGallery);
        }
        finish();
    }

}
