package com.veltania.lg.app;

import android.os.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.valterio.tool.log.Log;
import org.valterio.tool.log.LogUtil;

/**
 * Special class for disabling app killing during long operation executions (such as
 * uploading or downloading over internet) and launch killing if it's required.
 * 
 * One of many "static" or "global" classes. You are marked :)
 * 
 */
public class AppKiller {

    /** 30 mins */
    private static final long HALFHOUR = 1000l * 60 * 30;
    /**
     * A lazily created process-wide instance, guarded by the synchronized getInstance.
     */
    private static AppKiller mInstance;
    private Map<String, Item> mWorks = new HashMap<String, Item>();
    private boolean mIsKillingRequired = false;

    private int mCounter = 0;

    @Deprecated
    public static synchronized AppKiller getInstance() {
        if (null == mInstance) {
            mInstance = new AppKiller();
        }
        return mInstance;
    }

    /**
     * Special command: mark app as working. App WILL NOT be killed until last work will be
     * unregistered.
     * Is not supposed to slow down registerWork/unregisterWork methods
     * 
     * @return token, which should be passed to {@link #unregisterWork(String)}
     */
    @SuppressWarnings("boxing")
    public synchronized String registerWork() {
        String res = createId();
        // Records "file:line" from depth 3 of the current stack as the work's origin. It is used
        // only in the checkKiller log.
        StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
        String info = new StringBuilder(String.valueOf(elem.getFileName())).append(":")
                .append(elem.getLineNumber()).toString();
        mWorks.put(res, new Item(info, System.currentTimeMillis()));
        return res;
    }

    /**
     * Special command: mark app work as done. App could be killed when last work will be
     * unregistered.
     * 
     * @param token - result of {@link #registerWork()} method
     */
    public synchronized void unregisterWork(String token) {
        // A null token removes nothing, but a pending kill is still attempted.
        if (null != token) {
            mWorks.remove(token);
        }
        /* After any unregister we should check if app should be killed */
        tryToKillIfRequired();
    }

    /**
     * If it was required to kill app during active work. It should be called for ALL
     * activity (I mean, ALL,
     * not specific Activity)
     */
    public synchronized boolean isKillingRequired() {
        return mIsKillingRequired;
    }

    /**
     * Inication to app, that killing is required.
     */
    public synchronized void requireKilling() {
        StringBuilder sb = new StringBuilder();
        sb.append("Process requires to kill app. ").append(LogUtil.getShortTraceMessage(3, 8));

        sb.append("\n--\n");
        appendMemoryInfo(sb);
        Log.w(getClass(), sb.toString());
        mIsKillingRequired = true;
    }

    /**
     * Do that closely at last activity. It will check, if app should be killed, and kill only if
     * there are no
     * uncompleted works. If there are no works - it will do nothing
     */
    public synchronized void tryToKillIfRequired() {
        // The process exits only when killing was requested and no registered work remains.
        if (mIsKillingRequired && mWorks.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Going to kill app. ").append(LogUtil.getShortTraceMessage(3, 8));

            sb.append("\n--\n");
            appendMemoryInfo(sb);
            Log.w(getClass(), sb.toString());
            System.exit(0);
        }
    }

    /**
     * Maintenance: logs registered works and requires killing for works older than half an hour.
     */
    @SuppressWarnings("boxing")
    public synchronized void checkKiller() {
        if (!mWorks.isEmpty()) {
            Set<Map.Entry<String, Item>> set = mWorks.entrySet();
            StringBuilder sbr = new StringBuilder();
            long curTime = System.currentTimeMillis();
            sbr.append("== Killer Profile: at " + curTime + " ==\n");
            Iterator<Map.Entry<String, Item>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Item> e = it.next();
                sbr.append(e.getKey()).append(" - ").append(e.getValue().info)
                        .append(" at " + e.getValue().time).append('\n');
                // Works older than 30 minutes are dropped and killing is requested. The actual
                // exit waits for the next tryToKillIfRequired or unregisterWork call.
                if (curTime - e.getValue().time > HALFHOUR) {
                    it.remove();
                    requireKilling();
                }
            }
            sbr.append("=====================");
            Log.w(getClass(), sbr.toString());
        } else {
            Log.i(getClass(), "Killer Profile is empty");
        }
    }

    private String createId() {
        // Tokens are "1", "2", … and stay unique within one process run.
        mCounter++;
        return Integer.toString(mCounter);
    }

    private StringBuilder append(StringBuilder sb, String title, long value) {
        sb.append(title).append(Long.toString(value)).append('\n');
        return sb;
    }

    private void appendMemoryInfo(StringBuilder sb) {
        append(sb, "- native alloc: ", Debug.getNativeHeapAllocatedSize());
        append(sb, "+ native free:  ", Debug.getNativeHeapFreeSize());
        append(sb, "* native heap:  ", Debug.getNativeHeapSize());

        append(sb, "- global alloc: ", Debug.getGlobalAllocSize());
        append(sb, "+ freed size:   ", Debug.getGlobalFreedSize());

        append(sb, "- thread alloc: ", Debug.getThreadAllocSize());


        append (sb, "* runtime total:", Runtime.getRuntime().totalMemory());
        append (sb, "+ runtime free: ", Runtime.getRuntime().freeMemory());
        append (sb, "* runtime max:  ", Runtime.getRuntime().maxMemory());
    }

    private static class Item {
        public String info;
        public long time;

        public Item(String i, long t) {
            info = i;
            time = t;
        }
    }
}
