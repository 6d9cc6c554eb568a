/*
 * Stores downloaded bitmaps as PNG files and reads them back, naming each file by the MD5 of its
 * URL so that any URL gives a fixed-length name. The folder is built from CoreContext.BASE_PATH
 * and the coreConfig bean's package entry, so ContextLoaderListener.contextInitialized must have
 * run first. Failures never reach the caller: load answers null and save only prints the stack
 * trace.
 */
package com.beltetix.app.exercise.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltetix.kmf.android.core.context.CoreContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 把下载的图片保存在 BASE_PATH/包名/images/ 下，文件名为 url 的 MD5。
 */
public class DiskImageCache {

    /**
     * 读取 url 对应的已保存图片；未保存或无法读取时返回 null。
     */
    public Bitmap load(String url) {
        try {
            File file = new File(getFolder(), fileName(url));
            if (!file.isFile()) {
                return null;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 以 PNG 格式保存 url 对应的图片。
     */
    public void save(Bitmap bitmap, String url) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            File folder = getFolder();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            out = new FileOutputStream(new File(folder, fileName(url)));
            // PNG is lossless, so the quality value 100 has no effect and the file keeps the
            // bitmap's pixels exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 图片目录：BASE_PATH/包名/images/
     */
    private File getFolder() {
        String pack = ((Map) CoreContext.getBean("coreConfig").getInstance()).get("package").toString();
        return new File(CoreContext.BASE_PATH + "/" + pack + "/images/");
    }

    /**
     * url 的 MD5 十六进制串。
     */
    private String fileName(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // ff rather than a sign-extended value; 16 digest bytes give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only if the platform has no MD5; the name is then the decimal hash, which can
            // be negative.
            return String.valueOf(url.hashCode());
        }
    }
}
