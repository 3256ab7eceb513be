/*
 * Stands in for the app's server (the "rally engine" API and the phone-home lookup); no registry
 * serves it. This class reads the multipart/form-data body of HelpLine/SubmitTip.
 */
package com.aldezo.server;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A multipart/form-data reader. */
public final class Multipart {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** One form part: a field (filename null) or a file. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, UTF8);
        }
    }

    private Multipart() {
    }

    /** The boundary of a multipart/form-data content type, or null for any other type. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) return null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase(Locale.US).startsWith("boundary=")) {
                String value = param.substring("boundary=".length());
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** The parts of a body; null when it is not well formed. */
    static List<Part> parse(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(LATIN1);
        byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
        List<Part> parts = new ArrayList<Part>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) return null;
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') return parts;
            if (pos + 1 >= body.length || body[pos] != '\r' || body[pos + 1] != '\n') return null;
            pos += 2;
            int end = indexOf(body, headerEnd, pos);
            if (end < 0) return null;
            String name = null;
            String filename = null;
            String type = null;
            for (String header : new String(body, pos, end - pos, UTF8).split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon < 0) continue;
                String key = header.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = header.substring(colon + 1).trim();
                if (key.equals("content-type")) type = value;
                if (key.equals("content-disposition")) {
                    name = param(value, "name");
                    filename = param(value, "filename");
                }
            }
            int start = end + headerEnd.length;
            int stop = indexOf(body, next, start);
            if (stop < 0 || name == null) return null;
            byte[] data = new byte[stop - start];
            System.arraycopy(body, start, data, 0, data.length);
            parts.add(new Part(name, filename, type, data));
            pos = stop + next.length;
        }
    }

    private static String param(String disposition, String key) {
        for (String param : disposition.split(";")) {
            param = param.trim();
            if (param.startsWith(key + "=")) {
                String value = param.substring(key.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
