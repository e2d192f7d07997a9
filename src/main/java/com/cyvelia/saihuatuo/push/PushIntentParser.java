/*
 * Flattens the String extras of a notification-click Intent into one JSON object. Values shaped
 * like a JSON object are merged field by field; other values are stored under their own key.
 * Non-string, blank and ignored keys are skipped, and the result is null when nothing is left or
 * any error occurs.
 */
package com.cyvelia.saihuatuo.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvelia.saihuatuo.NativeLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 解析厂商推送点击 Intent 中的业务 payload。
 */
public final class PushIntentParser {
    private static final String TAG = "PushIntentParser";

    /**
     * 不作为业务参数收集的 extras 键。
     */
    private static final String[] IGNORED_KEYS = {
            "profile",
            Intent.EXTRA_REFERRER,
            Intent.EXTRA_REFERRER_NAME
    };

    private PushIntentParser() {}

    /**
     * 从 Intent 提取业务 payload JSON，返回 null 表示无有效点击参数。
     */
    public static String parse(Intent intent) {
        if (intent == null) return null;
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) return null;

        JSONObject merged = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                if (TextUtils.isEmpty(key) || isIgnored(key)) continue;
                Object value = extras.get(key);
                // Only String extras survive; an int or Bundle extra is dropped.
                if (!(value instanceof String)) continue;
                String raw = ((String) value).trim();
                if (raw.isEmpty()) continue;

                // 值为 JSON 对象时直接合并其字段
                if (raw.startsWith("{") && raw.endsWith("}")
                        && mergeJson(merged, raw)) {
                    continue;
                }
                merged.put(key, raw);
            }
        } catch (Throwable e) {
            NativeLog.w(TAG, "解析通知 Intent 失败: " + e.getMessage());
            // Any failure discards everything collected so far, so the caller never gets a partial
            // payload.
            return null;
        }

        if (merged.length() == 0) return null;

        return merged.toString();
    }

    /**
     * The source is fully parsed before any put, so malformed JSON leaves target unchanged and
     * returns false.
     */
    private static boolean mergeJson(JSONObject target, String json) {
        try {
            JSONObject source = new JSONObject(json);
            Iterator<String> it = source.keys();
            while (it.hasNext()) {
                String k = it.next();
                target.put(k, source.get(k));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isIgnored(String key) {
        for (String ignored : IGNORED_KEYS) {
            if (ignored.equals(key)) return true;
        }
        return false;
    }
}
