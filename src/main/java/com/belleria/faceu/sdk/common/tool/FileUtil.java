/*
 * Returns true if anything exists at path, even a plain file, or if mkdirs succeeds.
 */
package com.belleria.faceu.sdk.common.tool;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtil {

    /**
     * 目录不存在时创建（含上级目录）。
     */
    public static boolean makeDir(String path) {
        File dir = new File(path);
        return dir.exists() || dir.mkdirs();
    }
}
