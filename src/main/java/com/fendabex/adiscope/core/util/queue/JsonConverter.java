/*
 * Serializes queue entries of one class to UTF-8 JSON through the shared Nson mapper and parses
 * them back; tape2's ObjectQueue calls toStream when an entry is added and from when one is read.
 */
package com.fendabex.adiscope.core.util.queue;

import com.fendabex.adiscope.util.Utils;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores each queue entry as the UTF-8 JSON of the object.
 */
public class JsonConverter<T> implements ObjectQueue.Converter<T> {
    /**
     * The class handed to the mapper on read, needed because T is erased at runtime.
     */
    private final Class<T> type;

    public JsonConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public T from(byte[] source) throws IOException {
        return Utils.getNson().fromJson(new String(source, StandardCharsets.UTF_8), type);
    }

    @Override
    public void toStream(T value, OutputStream sink) throws IOException {
        sink.write(Utils.getNson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }
}
