package com.aldezo.main.api;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class StreamRequestBody {

    public interface CloseCallback {
        void onClose();
    }

    /**
     * Wraps an InputStream as a RequestBody whose close is reported through callback; callback must be
     * non-null.
     */
    public static RequestBody fromStream(final MediaType contentType, final InputStream stream, final CloseCallback callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            // The stream length is not known beforehand (available() is not the length), so -1
            // lets okhttp send the body without a fixed length.
            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                Source source = null;
                // Every call closes the stream and fires the callback, success or failure, so this
                // body can be written only once.
                try {
                    source = Okio.source(stream);
                    sink.writeAll(source);
                } finally {
                    // Closing the Okio source also closes the wrapped stream. source is still null
                    // if Okio.source threw.
                    Util.closeQuietly(source);
                    // Runs even when writing failed, so onClose does not mean the upload
                    // succeeded.
                    callback.onClose();
                }
            }
        };
    }
}
