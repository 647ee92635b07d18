/*
 * Puts the given text on the system clipboard as one plain-text clip labelled "copyText",
 * replacing the previous clip. Any exception, such as one from a null context, is printed and
 * swallowed, so callers never see a failure.
 */
package com.obratec.helper.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * @Description: 复制工具
 */
public class CopyUtils {

    /**
     * 复制内容到剪切板
     *
     * @param copyStr String 需要复制的内容
     */
    public static void copyStr(Context context, String copyStr) {
        try {
            // 获取系统剪贴板
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
            ClipData clipData = ClipData.newPlainText("copyText", copyStr);
            // 把数据集设置（复制）到剪贴板
            clipboard.setPrimaryClip(clipData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
