/*
 * Opens a cached response body for a URL from a directory where each entry is a pair of files
 * named by the MD5 hex digest of the URL: a ".0" header file and a ".1" body file. The header file
 * is scanned line by line to decide whether the body is gzip-compressed, and the returned stream
 * decompresses it when it is.
 */
package com.zenrovik.ads.internal;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import okio.ByteString;
import okio.GzipSource;
import okio.Okio;

public class CacheEntryOpener {
    public static final int ENCODING_PLAIN = 0;
    public static final int ENCODING_GZIP = 1;

    public static InputStream openCachedStream(File cacheDir, String url)
    {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String urlMD5 = ByteString.encodeUtf8(url).md5().hex();
        int encoding = ENCODING_PLAIN;
        File metaData = new File(cacheDir.getAbsolutePath(), urlMD5 + ".0");
        File cacheFile = new File(cacheDir.getAbsolutePath(), urlMD5 + ".1");

        if (!metaData.exists() || !cacheFile.exists()) {
            return null;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(metaData), 1024);

            for (String line; (line = br.readLine()) != null; ) {
                // One line holding both words, such as "Content-Encoding: gzip", switches to
                // decompression, and the remaining lines are not read.
                if (line.contains("Content-Encoding") && line.contains("gzip")) {
                    encoding = ENCODING_GZIP;
                    break;
                }
            }
            br.close();

            if (encoding == ENCODING_PLAIN) {
                return new FileInputStream(cacheFile);
            } else {
                return Okio.buffer(new GzipSource(Okio.source(cacheFile))).inputStream();
            }
        } catch (Throwable ignore) {
        }
        // Null covers an empty URL, a missing file and any error while reading.
        return null;
    }
}
