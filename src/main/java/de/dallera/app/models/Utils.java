/*
 * Static helpers that read and write whole files as bytes, UTF-8 text or JSON arrays of objects,
 * plus null-tolerant trimming. Writes pass from writeObjects to writeString to writeData, and
 * reads pass from readObjects to readString to readData. Both ends go through AtomicFile, so a
 * reader sees either the old or the new content. Any exception, checked ones included, reaches the
 * caller unchanged through rethrow instead of being wrapped.
 */
package de.dallera.app.models;

import de.dallera.app.models.gson.GsonUtil;

import androidx.core.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class Utils {


    /**
     * Returns obj unchanged, so the check can wrap an expression inline; a null throws
     * AssertionError.
     */
    public static <T> T nonNull(T obj) {
        if (obj == null) {
            throw new AssertionError("unexpected null reference");
        }
        return obj;
    }


    public static byte[] readData(File file) {
        try {
            // Reads in 1 KB chunks until read returns -1, then returns everything collected; the
            // stream is closed on both normal return and failure.
            FileInputStream fileInputStream = new AtomicFile(file).openRead();
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1024);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read == -1) {
                        return byteOutputStream.toByteArray();
                    }
                    byteOutputStream.write(buffer, 0, read);
                }
            } finally {
                fileInputStream.close();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static <T> List<T> readObjects(File file, Class<T> cls) {

        // The whole file must be one JSON array, otherwise getAsJsonArray throws. Each element is
        // converted with the Gson setup from GsonUtil, so dates and excluded fields are handled
        // the same way as on write. An empty array gives an empty list.
        JsonArray jsonArray = new JsonParser().parse(readString(file)).getAsJsonArray();
        int size = jsonArray.size();
        List<T> list = new ArrayList<>(size);
        Gson gson = GsonUtil.createGson();
        for (int i = 0; i < size; i++) {
            list.add(gson.fromJson(jsonArray.get(i), cls));
        }
        return list;
    }


    public static String readString(File file) {
        try {
            return new String(readData(file), "utf-8");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Null or whitespace-only input gives an empty string; for example, "  ab " gives "ab".
     * trimToNull below applies the same rule but returns null in both cases.
     */
    public static String trimToNonNull(CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        String trim = charSequence.toString().trim();
        return trim.length() == 0 ? "" : trim;
    }

    public static String trimToNull(CharSequence charSequence) {
        if (charSequence == null) {
            return null;
        }
        String trim = charSequence.toString().trim();
        if (trim.length() == 0) {
            return null;
        }
        return trim;
    }


    public static void writeData(File file, byte[] data) {
        try {
            AtomicFile atomicFile = new AtomicFile(file);
            // On error, failWrite rolls back the partial write before the exception is rethrown;
            // only finishWrite commits the new data.
            FileOutputStream openOutput = atomicFile.startWrite();
            try {
                openOutput.write(data);
            } catch (Throwable writeFailure) {
                atomicFile.failWrite(openOutput);
                throw writeFailure;
            }
            atomicFile.finishWrite(openOutput);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    public static <T> void writeObjects(File file, List<T> objects) {
        writeString(file, GsonUtil.createGson().toJson(objects));
    }


    public static void writeString(File file, String str) {
        try {
            writeData(file, str.getBytes("utf-8"));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    public boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(...), which satisfies the
        // compiler.
        throw (T) thrown;
    }
}
