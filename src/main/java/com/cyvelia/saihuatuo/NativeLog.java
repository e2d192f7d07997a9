/*
 * Collects log lines, app lifecycle changes, uncaught crashes, past process exits and
 * memory-pressure events into one bounded, time-ordered in-memory queue of small JSON records with
 * keys t, l, c and m. The queue is saved to a JSON file in the cache directory. start must run
 * once, early, to set the file and the background writer; entries added before that stay only in
 * memory until start merges them after the file's history. Each add schedules a coalesced write
 * three seconds later. Lifecycle and memory events ask for an immediate background write. The
 * crash handler writes synchronously before passing the crash on.
 */
package com.cyvelia.saihuatuo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生日志中心：把 Java 侧日志以及 App 生命周期、未捕获崩溃、历史进程退出原因、
 * 内存压力事件统一记成一条带分类的本地日志。
 *
 *  - 记录内容（分类）：
 *      * life：前/后台切换、界面创建/销毁、系统内存吃紧回调、上次进程为何退出
 *      * crash：未捕获异常（含堆栈，先写盘再交由原默认处理器）、异常结束的历史进程
 *      * ad/push/update/auth：按 tag 归类的原生子模块日志
 *      * native：其他原生日志
 *  - 保存方式：缓存目录下的 JSON 文件，加载时只保留近 3 天，最多 1500 条；
 *    关键事件与生命周期变化立即异步落盘，普通日志 3 秒合并写盘一次。
 */
public final class NativeLog {

    private static final String TAG = "NativeLog";
    private static final String FILE_NAME = "native_logs.json";
    private static final String PREFS = "saihuatuo_native_log";
    private static final String KEY_LAST_EXIT_TS = "last_exit_ts";
    /**
     * Cap on the queue: once a new entry makes it exceed this, the oldest entries are dropped,
     * both on add and after loading from disk.
     */
    private static final int MAX_ENTRIES = 1500;
    private static final long MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000; // 保留近 3 天
    /**
     * Longest stored message in chars; add cuts longer text here and appends an ellipsis.
     */
    private static final int MAX_MESSAGE = 600;

    /**
     * Guards entries, io, file, started and flushScheduled; every read or write of them below
     * happens inside this monitor.
     */
    private static final Object lock = new Object();
    /**
     * Oldest first: new entries go to the tail, trimming removes from the head, and loadFromDisk
     * puts file history ahead of what is already here.
     */
    private static final ArrayDeque<JSONObject> entries = new ArrayDeque<>();
    private static ScheduledExecutorService io;
    private static File file;
    private static boolean started;
    /**
     * True while a delayed write is pending, so a burst of adds schedules only one task;
     * writeToDisk clears it when it runs.
     */
    private static boolean flushScheduled;
    /**
     * Count of activities currently between resume and pause; zero means nothing is in the
     * foreground.
     */
    private static int resumedActivities;
    /** Set when an activity stops only to be recreated for a configuration change. */
    private static boolean configurationChanging;
    // 开发包（debuggable）时镜像到 logcat 控制台；正式包只写文件
    private static volatile boolean verboseLogcat = true;

    private NativeLog() {
    }

    /**
     * Always recorded; mirrored to logcat only when verboseLogcat is set, otherwise returns 0 as
     * if nothing was written.
     */
    public static int d(String tag, String message) {
        record("debug", tag, message, null);
        return verboseLogcat ? Log.d(tag, message) : 0;
    }

    public static int i(String tag, String message) {
        record("info", tag, message, null);
        return verboseLogcat ? Log.i(tag, message) : 0;
    }

    /**
     * Warnings and errors are always mirrored to logcat, whatever verboseLogcat says.
     */
    public static int w(String tag, String message) {
        record("warn", tag, message, null);
        return Log.w(tag, message);
    }

    public static int w(String tag, String message, Throwable throwable) {
        record("warn", tag, message, throwable);
        return Log.w(tag, message, throwable);
    }

    public static int e(String tag, String message) {
        record("error", tag, message, null);
        return Log.e(tag, message);
    }

    public static int e(String tag, String message, Throwable throwable) {
        record("error", tag, message, throwable);
        return Log.e(tag, message, throwable);
    }

    /** 直接以给定级别与分类写入一条日志（不镜像到 logcat）。 */
    public static void log(String level, String category, String message) {
        // Bypasses record, so there is no "[tag]" prefix and the caller picks the category itself.
        add(System.currentTimeMillis(), level, category, message);
    }

    /**
     * 只执行一次：加载已有日志、记录本次启动、解读上次进程退出原因、
     * 安装崩溃捕获、监听生命周期。
     */
    public static void start(Application app) {
        synchronized (lock) {
            // Repeated calls return here, so the file, executor, handlers and callbacks are set up
            // at most once.
            if (started) return;
            started = true;
            // Until this line runs, verboseLogcat stays true, so d and i calls made before start
            // are always mirrored.
            verboseLogcat = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            file = new File(app.getCacheDir(), FILE_NAME);
            // Daemon thread, so a pending delayed write never keeps the process alive.
            io = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "native-log");
                t.setDaemon(true);
                return t;
            });
            // Done under lock, so entries added concurrently cannot slip in between reading the
            // file and rebuilding the queue.
            loadFromDisk();
        }

        // ---- 进程级事件 ----
        String version = "?";
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // Any failure leaves version as "?"; the boot line is still written.
            version = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Throwable ignored) {
        }
        String bootInfo = "进程启动 v" + version
                + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + " " + Build.MANUFACTURER + " " + Build.MODEL
                + " " + memoryInfo(app);
        log("info", "life", bootInfo);

        // Past exits are recorded before the crash handler and callbacks exist, so they land right
        // after the boot line.
        logPreviousExits(app);
        installCrashHandler();
        watchLifecycle(app);
    }

    /** 未捕获异常先写盘（同步 flush）再交给原默认处理器，确保崩溃现场落到文件。 */
    private static void installCrashHandler() {
        // Captured before replacement so the handler can chain to it; if there was none, the crash
        // is only recorded.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                add(System.currentTimeMillis(), "error", "crash",
                        "未捕获异常（线程 " + thread.getName() + "）：" + stackOf(throwable, 3000));
                // Written synchronously on the crashing thread, because the daemon writer may
                // never get to run once the process dies.
                writeToDisk();
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * 读取系统保留的历史进程退出原因（API 30+），解读上次进程为何结束（被系统回收、
     * 用户清理、ANR、崩溃、内存不足等），并记录到日志。用持久化的「上次时间戳」避免
     * 每次启动重复记录同一批历史。
     */
    private static void logPreviousExits(Context context) {
        // The exit-history API exists only from API 30; older devices record nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Zero on first run, so up to ten stored exits are all reported once.
            long lastSeen = prefs.getLong(KEY_LAST_EXIT_TS, 0);
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
            long newest = lastSeen;
            // The system returns exits newest first; walking backwards adds them oldest first, in
            // time order.
            for (int i = exits.size() - 1; i >= 0; i--) {
                ApplicationExitInfo info = exits.get(i);
                if (info.getTimestamp() <= lastSeen) continue;
                // The watermark moves even for exits of other processes of this package, so those
                // are skipped again on later starts too.
                newest = Math.max(newest, info.getTimestamp());
                // Only the process named after the package is reported; other processes of the app
                // are ignored.
                if (!context.getPackageName().equals(info.getProcessName())) continue;
                int reason = info.getReason();
                boolean abnormal = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || reason == ApplicationExitInfo.REASON_CRASH
                        || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                        || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
                // Lower importance values mean more important, so anything visible or foreground
                // counts as foreground.
                boolean foreground = info.getImportance()
                        <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                String detail = info.getDescription();
                String message = "上次进程结束：" + exitReasonName(reason)
                        + (foreground ? "（前台）" : "（后台）")
                        + " 内存 PSS " + (info.getPss() / 1024) + "MB"
                        + ((detail != null && !detail.isEmpty()) ? " " + detail : "");
                // Abnormal exits go to "crash", as error if in the foreground or warn if not; for
                // example a background low-memory kill becomes warn/crash, a user stop becomes
                // info/life.
                add(info.getTimestamp(), abnormal ? (foreground ? "error" : "warn") : "info",
                        abnormal ? "crash" : "life", message);
            }
            // Saved only when something newer was seen, so an empty or unchanged history costs no
            // preference write.
            if (newest > lastSeen) {
                prefs.edit().putLong(KEY_LAST_EXIT_TS, newest).apply();
            }
        } catch (Throwable t) {
            // Any failure, including a missing API or a denied call, costs only this log line;
            // startup continues.
            Log.w(TAG, "读取历史退出原因失败: " + t.getMessage());
        }
    }

    private static String exitReasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "自行退出";
            case ApplicationExitInfo.REASON_SIGNALED: return "被信号终止";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "内存不足被系统杀掉";
            case ApplicationExitInfo.REASON_CRASH: return "Java 崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native 崩溃";
            case ApplicationExitInfo.REASON_ANR: return "ANR 无响应";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "初始化失败";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变更";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "资源占用过高被杀";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "用户强行停止 / 划掉";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户停止";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖进程死亡";
            case ApplicationExitInfo.REASON_OTHER: return "系统其他原因";
            // Reason codes not listed here still produce a readable message that carries the raw
            // number.
            default: return "未知(" + reason + ")";
        }
    }

    /** 监听前后台与内存压力。 */
    private static void watchLifecycle(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                log("info", "life", "原生：" + activity.getClass().getSimpleName() + " 创建"
                        + (savedInstanceState != null ? "（从被回收状态恢复）" : ""));
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Post-increment: only the 0 to 1 step logs foregrounding, so switching between
                // activities, or an activity recreated for a configuration change, logs nothing.
                if (resumedActivities++ == 0 && !configurationChanging) {
                    log("info", "life", "原生：进入前台 " + activity.getClass().getSimpleName());
                }
                configurationChanging = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clamped so a pause without a matching resume cannot drive the count negative.
                resumedActivities = Math.max(0, resumedActivities - 1);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stop follows pause; if nothing is resumed by then and the activity is not being
                // recreated for a configuration change, the app has left the foreground, and the
                // entry is written out right away.
                configurationChanging = activity.isChangingConfigurations();
                if (resumedActivities == 0 && !configurationChanging) {
                    log("info", "life", "原生：进入后台 " + memoryInfo(app));
                    flush();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                log("info", "life", "原生：" + activity.getClass().getSimpleName() + " 销毁"
                        + (activity.isFinishing() ? "" : "（系统回收或配置变更）"));
            }
        });
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Only the running-low, running-critical and complete trim levels are recorded;
                // others, such as UI hidden, are ignored.
                if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL
                        || level == TRIM_MEMORY_COMPLETE) {
                    // Running-low is a warning, and the two more severe levels are errors.
                    log(level == TRIM_MEMORY_RUNNING_LOW ? "warn" : "error", "life",
                            "系统内存吃紧 onTrimMemory(" + level + ") " + memoryInfo(app));
                    flush();
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                log("error", "life", "系统内存极低 onLowMemory " + memoryInfo(app));
                flush();
            }
        });
    }

    private static String memoryInfo(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free, in whole megabytes; for example 52428800 minus
            // 10485760 bytes gives 40.
            long heapUsed = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
            long heapMax = rt.maxMemory() / (1024 * 1024);
            return "系统可用 " + (mi.availMem / (1024 * 1024)) + "MB"
                    + (mi.lowMemory ? "（低内存）" : "")
                    + " 堆 " + heapUsed + "/" + heapMax + "MB";
        } catch (Throwable t) {
            // On failure the memory text is empty, so callers' messages just end without it.
            return "";
        }
    }

    private static void record(String level, String tag, String message, Throwable throwable) {
        String text = "[" + tag + "] " + message;
        if (throwable != null) {
            // Stack is cut at 800 chars, but add caps the whole message at 600, so with a long tag
            // or message even less of the stack survives.
            text += " | " + stackOf(throwable, 800);
        }
        add(System.currentTimeMillis(), level, categoryOf(tag), text);
    }

    private static String categoryOf(String tag) {
        // A null tag falls through to "native"; matching is case-insensitive and by substring,
        // checked in order, so a tag matching both the push and update lists goes to "push".
        String t = tag == null ? "" : tag.toLowerCase();
        if (t.contains("pangle")) return "ad";
        if (t.contains("push") || t.contains("xiaomi") || t.contains("huawei") || t.contains("honor")
                || t.contains("vivo") || t.contains("oppo")) return "push";
        if (t.contains("updater") || t.contains("apk")) return "update";
        if (t.contains("jverification")) return "auth";
        return "native";
    }

    private static void add(long ts, String level, String cat, String message) {
        if (message == null) message = "";
        // For example a 700-char message becomes its first 600 chars plus one ellipsis char.
        if (message.length() > MAX_MESSAGE) {
            message = message.substring(0, MAX_MESSAGE) + "…";
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("t", ts);
            entry.put("l", level);
            entry.put("c", cat);
            entry.put("m", message);
            synchronized (lock) {
                entries.addLast(entry);
                while (entries.size() > MAX_ENTRIES) {
                    entries.pollFirst();
                }
                // Called while holding lock, as the Locked suffix requires.
                scheduleFlushLocked();
            }
        } catch (Throwable ignored) {
        }
    }

    private static String stackOf(Throwable throwable, int max) {
        StringWriter sw = new StringWriter();
        // The full trace, including causes, is rendered before cutting, so cost grows with depth
        // even though at most max chars are kept.
        throwable.printStackTrace(new PrintWriter(sw));
        String stack = sw.toString();
        return stack.length() > max ? stack.substring(0, max) + "…" : stack;
    }

    /** 返回内存中日志的 JSON 数组文本；sinceMs > 0 时只返回时间晚于 sinceMs 的条目。 */
    public static String getLogsJson(final double sinceMs) {
        JSONArray arr = new JSONArray();
        synchronized (lock) {
            for (JSONObject e : entries) {
                // With sinceMs ≤ 0 every entry is returned; otherwise only those with t strictly
                // greater. A NaN sinceMs matches nothing and yields an empty array.
                if (!(sinceMs <= 0) && !(e.optLong("t") > sinceMs)) continue;
                arr.put(e);
            }
        }
        return arr.toString();
    }

    private static void scheduleFlushLocked() {
        // Before start, io is null, so nothing is scheduled; those entries are written with the
        // first write after start.
        if (io == null || flushScheduled) return;
        flushScheduled = true;
        // Writes at most once per three-second window, and each write saves everything in the
        // queue by then.
        io.schedule(NativeLog::writeToDisk, 3, TimeUnit.SECONDS);
    }

    /** 立即异步落盘（生命周期/内存压力等关键事件调用）。 */
    public static void flush() {
        synchronized (lock) {
            if (io == null) return;
            // Runs on the writer thread and does not cancel a pending delayed write, which will
            // simply rewrite the same file later.
            io.execute(NativeLog::writeToDisk);
        }
    }

    /** 同步写盘（先写临时文件并 fsync，再覆盖正式文件）。 */
    public static void flushNow() {
        // Runs on the caller's thread and returns only after the write and rename, or after a
        // logged failure.
        writeToDisk();
    }

    /**
     * The class monitor, separate from lock, lets only one write run at a time, so two writers
     * never share the temp file; the snapshot is taken under lock and disk work happens outside it
     * so add never waits on I/O.
     */
    private static synchronized void writeToDisk() {
        File f;
        String json;
        synchronized (lock) {
            flushScheduled = false;
            if (file == null) return;
            f = file;
            JSONArray arr = new JSONArray();
            for (JSONObject e : entries) {
                arr.put(e);
            }
            json = arr.toString();
        }
        // The full JSON goes to a side file first, so a crash mid-write leaves the previous file
        // intact.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before the rename makes them the live file.
            fos.getFD().sync();
        } catch (Throwable t) {
            Log.w(TAG, "写日志文件失败: " + t.getMessage());
            return;
        }
        // If the rename fails, the old file stays and the temp file is overwritten on the next
        // write.
        if (!tmp.renameTo(f)) {
            Log.w(TAG, "日志文件替换失败");
        }
    }

    private static void loadFromDisk() {
        if (file == null || !file.exists()) return;
        try (FileInputStream fis = new FileInputStream(file)) {
            // Sized from the file's current length; the loop below stops early at end of file, and
            // only the bytes read are parsed.
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) >= 0) {
                off += n;
            }
            JSONArray arr = new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
            // Entries older than three days from now are dropped on load; they stay in memory only
            // if added during this run.
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            ArrayDeque<JSONObject> fresh = new ArrayDeque<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                // An entry without a numeric t reads as 0 and is always dropped as too old.
                if (e != null && e.optLong("t") >= cutoff) {
                    fresh.addLast(e);
                }
            }
            // 内存里已有的（start 之前/期间记录的）排在文件历史之后
            for (JSONObject e : entries) {
                fresh.addLast(e);
            }
            entries.clear();
            entries.addAll(fresh);
            // Trimming after the merge drops the oldest file history first, keeping what was added
            // in memory.
            while (entries.size() > MAX_ENTRIES) {
                entries.pollFirst();
            }
        } catch (Throwable t) {
            // On a read or parse failure, the queue keeps what was in memory, and the next write
            // replaces the file.
            Log.w(TAG, "读取日志文件失败: " + t.getMessage());
        }
    }
}
