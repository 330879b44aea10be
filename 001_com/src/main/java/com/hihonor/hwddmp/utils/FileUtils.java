package com.hihonor.hwddmp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files of downloaded plug-ins and configuration: paths under the app's files dir, zip
 * extraction, deletion.
 */
public final class FileUtils {
    public static final String DIR_SEPARATOR = File.separator;

    /** Folder of downloaded plug-ins under the files dir: DEX_STORE_PATH + product + version. */
    public static final String DEX_STORE_PATH = DIR_SEPARATOR + "dex" + DIR_SEPARATOR;

    /** Folder of the configuration JSON files under the files dir. */
    public static final String JSON_FILE_PATH = DIR_SEPARATOR + "json" + DIR_SEPARATOR;

    /** Extensions of the code files a plug-in folder must hold one of. */
    public static final List<String> FILE_EXT_LIST =
            Collections.unmodifiableList(Arrays.asList(".jar", ".apk", ".dex", ".zip"));

    private static final String LIB_EXT = ".so";

    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    public static boolean checkFileIsExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the file and its parent folders.
     *
     * @return true when the file exists afterwards
     */
    public static boolean createNewFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent.getName());
        }
        return file.exists() || file.createNewFile();
    }

    public static boolean renameFile(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File target = new File(to);
        if (target.exists() && !target.delete()) {
            return false;
        }
        return new File(from).renameTo(target);
    }

    /**
     * Deletes the files directly in dir whose names end with the extension.
     */
    public static void deleteFile(String dir, String extension) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
                if (!file.delete()) {
                    LogUtil.w("FileUtils", "cannot delete " + file.getName());
                }
            }
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFileOrDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child);
            }
        }
        if (!file.delete()) {
            LogUtil.w("FileUtils", "cannot delete " + file.getName());
        }
    }

    /**
     * True when the folder exists and holds a file with one of the extensions.
     */
    public static boolean checkDirectory(String dir, List<String> extensions) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            for (String ext : extensions) {
                if (file.isFile() && name.endsWith(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The folders below dir that hold native libraries, joined with the path separator, for a
     * class loader's library path; null when there are none.
     */
    public static String searchLibsPath(String dir) {
        StringBuilder sb = new StringBuilder();
        collectLibDirs(dir == null ? null : new File(dir), sb);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void collectLibDirs(File dir, StringBuilder sb) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        boolean hasLib = false;
        for (File file : files) {
            if (file.isDirectory()) {
                collectLibDirs(file, sb);
            } else if (file.getName().endsWith(LIB_EXT)) {
                hasLib = true;
            }
        }
        if (hasLib) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparator);
            }
            sb.append(dir.getAbsolutePath());
        }
    }

    /**
     * Extracts the zip into destDir, or with inOwnFolder into destDir + the zip's name without
     * ".zip". Entries that would land outside the target are refused.
     */
    public static void unzipFile(String zipPath, String destDir, boolean inOwnFolder) throws IOException {
        File target = new File(destDir);
        if (inOwnFolder) {
            String name = new File(zipPath).getName();
            int dot = name.lastIndexOf('.');
            target = new File(target, dot > 0 ? name.substring(0, dot) : name);
        }
        String targetPath = target.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipPath)) {
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            for (ZipEntry entry : entries) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new IllegalStateException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.exists() && !out.mkdirs()) {
                        throw new IOException("cannot create " + entry.getName());
                    }
                    continue;
                }
                createNewFile(out.getPath());
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
