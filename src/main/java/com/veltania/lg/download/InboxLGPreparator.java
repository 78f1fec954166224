/*
 * Opens a drawing handed to the app by an intent: createSync keeps the intent's data string and
 * scheme, and createOpeningTask turns them into a background operation. File URLs start a decode
 * of the local file and links under the drawings prefix start a download by server id; the
 * operation is then followed through an OpClientAsyncTask bound to LgOpService.
 */
package com.veltania.lg.download;

import android.content.Context;
import android.content.Intent;

import com.veltania.lg.activities.base.LGPreparator;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.progress.ISimpleAsyncTask;
import com.veltania.lg.app.services2.OpClientAsyncTask;
import com.veltania.lg.services.LgOpService;

import javax.annotation.Nonnull;

public class InboxLGPreparator extends LGPreparator<Long>{
    private AppAgent mAppAgent;
    private String mUrl;
    private String mScheme;
    private Context mContext;

    public InboxLGPreparator(AppAgent agent, Context context) {
        super(agent, agent.getAppKiller());
        mAppAgent = agent;
        mContext = context;
    }

    @Nonnull
    protected Long getNoAnswer() {
        return IDecoder.NO_RESULT;
    }

    protected void createSync(Intent intent) {
        mUrl = intent.getDataString();
        mScheme = intent.getScheme();
    }

    @Override
    protected ISimpleAsyncTask<Long> createOpeningTask() {
        ISimpleAsyncTask<Long> task = null;
        String opId = null;
        if(mScheme.equals("file")) {
            final int index = "file:/".length();
            // The path is whatever follows the first six characters, "file:/".
            String path = mUrl.substring(index);
            opId = mAppAgent.callDecodeLgTask(path);
        } else if(mUrl.indexOf("http://drawings.example/g/") == 0) {
            int start = "http://drawings.example/g/".length();
            // The server id ends at the first '&', else the first '/', else the end of the URL;
            // e.g. the prefix followed by abc12&x=1 gives abc12.
            int end = mUrl.indexOf('&', start);
            if (end < 0) end = mUrl.indexOf('/', start);
            if (end < 0) end = mUrl.length();
            String serverId = mUrl.substring(start, end);
            opId = mAppAgent.callDownloadLgTask(serverId);
        }
        // Any other scheme or URL starts no operation, so null is returned.
        if(opId != null) {
            task = new OpClientAsyncTask<Long>(opId, mContext, LgOpService.class);
        }
        return task;
    }
}
