/*
 * Part of the stand-in for the shop's servers, which can't be had: one request as the handlers
 * see it. Parameters come from the query string, an application/x-www-form-urlencoded body and the
 * text parts of a multipart/form-data body (all UTF-8); file parts of a multipart body are kept as
 * bytes; cookies come from the Cookie header, which the app builds as "k=v;k=v;".
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses one request in its constructor, in this order: the query string, then a form or multipart
 * body, then the Cookie headers. For parameters and cookies the first value seen for a name wins,
 * so a query parameter hides a body field of the same name. A multipart body is split on
 * "--boundary" byte delimiters. Parts with a filename become Part records; the other parts become
 * parameters, decoded with their declared charset or with UTF-8 when none is given or it is
 * unknown. Cookie values are percent-decoded, and '+' is kept rather than turned into a space.
 * user() looks up the m_uid cookie through Accounts.
 */
public final class Request {

    /** One file part of a multipart/form-data body. */
    public static final class Part {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String field, String filename, String contentType, byte[] data) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    /** Host header without the port, lower case. */
    public final String host;
    public final String path;

    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final List<Part> parts = new ArrayList<Part>();
    private final Map<String, String> cookies = new LinkedHashMap<String, String>();

    Request(String method, String host, String path, String query, String contentType,
            List<String> cookieHeaders, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        if (query != null) {
            parseForm(query);
        }
        if (contentType != null && body != null && body.length > 0) {
            String ct = contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            } else if (ct.startsWith("multipart/form-data")) {
                String boundary = attribute(contentType, "boundary");
                if (boundary != null) {
                    parseMultipart(body, boundary);
                }
            }
        }
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String name = pair.substring(0, eq).trim();
                    if (!cookies.containsKey(name)) {
                        cookies.put(name, decode(pair.substring(eq + 1).trim()));
                    }
                }
            }
        }
    }

    /** The parameter, or null when the request does not carry it. */
    public String param(String name) {
        return params.get(name);
    }

    /** The file parts sent under this field name, in body order. */
    public List<Part> files(String field) {
        List<Part> list = new ArrayList<Part>();
        for (Part p : parts) {
            if (p.field.equals(field)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The URL-decoded cookie value, or null. */
    public String cookie(String name) {
        return cookies.get(name);
    }

    /** The logged-in user, from the m_uid session cookie set at login; null when none. */
    public Accounts.User user() {
        return Accounts.userBySession(cookie("m_uid"));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(method).append(' ').append(host).append(path);
        if (!params.isEmpty()) {
            sb.append(' ').append(params);
        }
        for (Part p : parts) {
            sb.append(" [file ").append(p.field).append('=').append(p.filename)
                    .append(", ").append(p.data.length).append(" bytes]");
        }
        return sb.toString();
    }

    private void parseForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decodeForm(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decodeForm(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Percent-decoding without turning '+' into a space, for cookie values. */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int headerEnd = indexOf(body, blank, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Disposition")) {
                disposition = value;
            } else if (name.equalsIgnoreCase("Content-Type")) {
                type = value;
            }
        }
        if (disposition == null) {
            return;
        }
        String field = attribute(disposition, "name");
        if (field == null) {
            return;
        }
        String filename = attribute(disposition, "filename");
        int dataStart = headerEnd + blank.length;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (filename != null) {
            parts.add(new Part(field, filename, type, data));
        } else if (!params.containsKey(field)) {
            params.put(field, new String(data, charsetOf(type)));
        }
    }

    private static java.nio.charset.Charset charsetOf(String contentType) {
        if (contentType != null) {
            String cs = attribute(contentType, "charset");
            if (cs != null) {
                try {
                    return java.nio.charset.Charset.forName(cs);
                } catch (RuntimeException e) {
                    // unknown charset: fall back to UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
