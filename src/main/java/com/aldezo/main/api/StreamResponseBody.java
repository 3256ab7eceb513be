package com.aldezo.main.api;

import e.e0.g.p;
import e.t;
import e.z;

import f.l;
import f.s;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class StreamResponseBody {

    public interface CloseCallback {
        void onClose();
    }

    /**
     * Wraps an InputStream as a z body whose close is reported through callback; callback must be
     * non-null.
     */
    public static z fromStream(final t contentType, final InputStream stream, final CloseCallback callback) {
        return new z() {
            @Override
            public t b() {
                return contentType;
            }

            @Override
            public long a() {
                try {
                    return stream.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
            }

            @Override
            public void a(f.d_2 sink) throws p, EOFException, InterruptedIOException, ProtocolException {
                s source = null;
                try {
                    source = l.a(stream);
                    sink.a(source);
                } finally {
                    e.e0.c_2.a(source);
                    callback.onClose();
                }
            }
        };
    }
}
