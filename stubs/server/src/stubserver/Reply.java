/*
 * Part of the stand-in for the shop's servers, which can't be had: the answer a handler gives.
 * JSON answers follow the contract the app reads: {"status":200,"data":...} on success, otherwise
 * {"status":<code>,"info":<URL-encoded text>}. The HTTP status is 200 for every JSON answer,
 * since the app reads the outcome from the body and treats any other HTTP status as a network
 * error.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the stub's handler answers as HTTP status, content type, body bytes and Set-Cookie lines.
 * ok and fail put the status with data or URL-encoded info into a JSONObject, and json turns it
 * into UTF-8 bytes with HTTP 200. notFound and error give plain-text 404 and 500 answers. cookie
 * adds a line to the answer and returns the same Reply, so calls can be chained.
 */
public final class Reply {

    /** Status the member endpoints answer when the request carries no known session. */
    public static final int NOT_LOGGED_IN = 401;

    static final String JSON_TYPE = "application/json;charset=UTF-8";

    final int httpStatus;
    final String contentType;
    final byte[] body;
    final List<String> setCookies = new ArrayList<String>();

    private Reply(int httpStatus, String contentType, byte[] body) {
        this.httpStatus = httpStatus;
        this.contentType = contentType;
        this.body = body;
    }

    /** {"status":200,"data":data} */
    public static Reply ok(Object data) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", 200);
            o.put("data", data == null ? JSONObject.NULL : data);
            return json(o);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** {"status":status,"info":URL-encoded info} */
    public static Reply fail(int status, String info) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("info", URLEncoder.encode(info, "UTF-8"));
            return json(o);
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The answer of a member endpoint without a session. */
    public static Reply notLoggedIn() {
        return fail(NOT_LOGGED_IN, "请先登录");
    }

    public static Reply json(JSONObject o) {
        return new Reply(200, JSON_TYPE, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) {
        return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] b) {
        return new Reply(200, contentType, b);
    }

    /** Answer of the dispatcher for a path no module serves. */
    static Reply notFound(String path) {
        return new Reply(404, "text/plain;charset=UTF-8",
                ("no handler for " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** Answer of the dispatcher when a handler throws. */
    static Reply error(Throwable t) {
        return new Reply(500, "text/plain;charset=UTF-8",
                String.valueOf(t).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds a Set-Cookie "name=value; Path=/" (no Domain, so the client keeps it for the request
     * host). The value is written as given; callers URL-encode it where the app decodes it.
     */
    public Reply cookie(String name, String value) {
        setCookies.add(name + "=" + value + "; Path=/");
        return this;
    }
}
