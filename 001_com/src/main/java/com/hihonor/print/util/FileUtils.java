/*
 * Static helpers that copy bytes between streams, create one directory, read a text asset or local
 * file into a single string, and write a string to a file. Both readers decode UTF-8 and join
 * lines with no separator. On an I/O error the readers log the message and return whatever was
 * read so far, while the copy and write helpers return false.
 */
package com.hihonor.print.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * File Utils
 */
public class FileUtils {
    /**
     * A 32 KiB buffer means a 100 KiB stream is copied in four reads: 32 + 32 + 32 + 4.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * copy file from inputStream to outputStream
     *
     * @param inputStream the inputStream
     * @param outputStream the outputStream
     * @return return true if success, otherwise false
     */
    public static boolean copyFile(InputStream inputStream, OutputStream outputStream) {
        int count;
        // Both streams are closed when the block exits, including after an error, so callers must
        // not reuse them.
        try (inputStream; outputStream) {
            byte[] buffer = new byte[BUFFER_SIZE];
            // The read returns -1 at end of stream, which ends the loop.
            while ((count = inputStream.read(buffer)) > 0) {
                Log.d(TAG, "copy: count =" + count + ", buffer.length =" + buffer.length);
                if (count > 0) {
                    outputStream.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 在指定路径创建文件夹
     *
     * @param dirPath 要创建的文件夹的绝对路径
     * @return 如果已存在或成功创建则返回true，否则返回false
     */
    public static boolean makeDirectory(String dirPath) {
        File subDir = new File(dirPath);
        if (subDir.exists()) {
            // A regular file already at the path makes this return false.
            return subDir.isDirectory();
        }
        // mkdir creates only the last path element, so it returns false when the parent directory
        // does not exist.
        return subDir.mkdir();
    }

    /**
     * 从asset文件夹读取指定文件并返回它的内容字符串
     * @param context 从获取asset文件夹
     * @param fileName 指定文件
     */
    public static String readStringFromAssets(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a file holding "a\nb" yields "ab".
                builder.append(line);
            }
        } catch (IOException e) {
            // A missing asset logs here and yields an empty string.
            HnLog.i(TAG, e.getMessage());
        }
        return builder.toString();
    }

    /**
     * 读入本地存储指定文件内容，并以一个字符串返回
     * @param file 读入文件的位置
     */
    public static String readStringFromFile(File file) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader =
            new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            HnLog.i(TAG, e.getMessage());
        }
        return builder.toString();
    }

    /**
     * 将字符串写入指定文件
     *
     * @param content 写入的内容
     * @param file 指定文件
     * @param isAppend 是否追加
     * @return 结果
     */
    public static boolean writeStringToFile(String content, File file, boolean isAppend) {
        // When isAppend is false the file is truncated before writing; when it is true the content
        // is added at its end.
        try (Writer fileWriter = new FileWriter(file, isAppend)) {
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            HnLog.e(TAG, "write file error.", e);
            return false;
        }
        return true;
    }
}
