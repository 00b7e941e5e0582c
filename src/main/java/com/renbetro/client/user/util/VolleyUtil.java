/*
 * Sends HTTP GET and POST requests through one Volley request queue kept in a static field, and
 * hands results back through one of three callback interfaces. getInstance must run before any
 * send method, because it builds the queue and records the context used to read shared preferences
 * and show toasts. Each POST variant puts version=2 into the form parameters and builds a Cookie
 * header from every entry of the "userinfo" preferences; the first POST variant also appends
 * source and app_version. The Callback variant parses the body as JSON and passes it on only when
 * status is 200; otherwise it shows a toast.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renbetro.client.user.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the application's one Volley request queue in a static field, built by its first
 * getInstance call. Every send method posts to it.
 */
public class VolleyUtil {
    /**
     * Replaced each time a new VolleyUtil is constructed, so every instance and caller shares the
     * newest queue.
     */
    private static RequestQueue reqQueue;
    private static VolleyUtil volleyUtil;
    /**
     * Read when a request's headers are built or its response arrives, which is later than the
     * send call, so it can differ from the context of the caller that sent the request.
     */
    private static Context mContext;

    public final static HttpClient httpClient = getThreadSafeClient();

    /**
     * The first DefaultHttpClient only supplies its parameters and scheme registry; the returned
     * client wraps them in a ThreadSafeClientConnManager so one client can serve several threads.
     */
    public static DefaultHttpClient getThreadSafeClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        return new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
                params);
    }

    private final Context appContext;

    /**
     * Builds the same thread-safe client as getThreadSafeClient and wraps it in an
     * HttpClientStack, so this queue's requests go through Apache HttpClient instead of Volley's
     * default stack.
     */
    private VolleyUtil(Context context) {
        appContext = context;
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        DefaultHttpClient threadSafeClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
                params);
        HttpStack stack = new HttpClientStack(threadSafeClient);
        reqQueue = Volley.newRequestQueue(context, stack);
    }

    /**
     * The first call of the application builds the queue; later calls reuse it. Later prefs reads
     * and toasts use the context from the most recent call.
     */
    public static VolleyUtil getInstance(Context context) {
        // Compares by reference: any context of the same application reuses the instance, while a
        // context whose getApplicationContext returns a different object builds a new queue.
        if (volleyUtil == null || volleyUtil.appContext != context.getApplicationContext()) {
            volleyUtil = new VolleyUtil(context.getApplicationContext());
        }
        mContext = context;
        return volleyUtil;
    }

    /**
     * Plain GET with no extra headers, parameters or retry policy; the body string goes to
     * onDataGetCorrect and any Volley error goes to onNetworkError.
     */
    public void sendStringRequestByGet(final String path, final StringRequestCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onDataGetCorrect(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onNetworkError(volleyError);
            }
        });
        reqQueue.add(stringRequest);
    }

    /**
     * POST whose raw body string is passed to the callback; it uses a 20 second timeout with one
     * retry.
     */
    public void sendStringRequestByPost(final String path, final Map<String, String> params,
                                        final StringRequestCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, path,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        callback.onDataGetCorrect(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onNetworkError(volleyError);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Writes into the caller's map, so params must be non-null and mutable, and
                // afterwards the caller's map also holds version=2.
                params.put("version", "2");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each value in the userinfo preferences is read as a String when the Cookie text
                // is built below.
                SharedPreferences sp = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                Map<String, String> cookie = (Map<String, String>) sp.getAll();
                Map<String, String> headers = super.getHeaders();

                // Volley's default getHeaders returns an immutable empty map, so a fresh HashMap
                // is needed before a Cookie header can be put.
                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                // Builds name=value; pairs in the map's iteration order, e.g. prefs {uid: 7,
                // token: ab} give "uid=7;token=ab;".
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookie.entrySet()){
                    sb.append(e.getKey()).append("=").append(e.getValue()).append(";");
                }
                // Drops any earlier Cookie header so that only the one built here is sent.
                if (headers.get("Cookie") != null) {
                    headers.remove("Cookie");
                }
                SharedPreferences source = mContext.getSharedPreferences("source", Context.MODE_PRIVATE);
                // Falls back to android_renbetro and 2.0.6 when the "source" preferences lack
                // these keys. For example, userinfo {uid=7} with no source prefs gives
                // "uid=7;source=android_renbetro;app_version=2.0.6;".
                sb.append("source=" + source.getString("source","android_renbetro") +  ";");
                sb.append("app_version=" + source.getString("app_version","2.0.6") + ";");
                headers.put("Cookie", sb.toString());
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                response.headers.entrySet();

                return super.parseNetworkResponse(response);
            }
        };
        // 20000 ms initial timeout, one retry, and a backoff multiplier of 1.0, so the retry also
        // waits 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0f));
        reqQueue.add(stringRequest);
    }

    /**
     * Same as the first POST, but it passes the caller's id back with each result so one callback
     * can tell several requests apart; its Cookie header holds only the userinfo entries, and it
     * keeps Volley's default retry policy.
     */
    public void sendStringRequestByPost(final String path, final Map<String, String> params,
                                        final StringRequestCallback2 callback, final int id) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, path,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        callback.onDataGetCorrect(response, id);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onNetworkError(volleyError, id);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                params.put("version", "2");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sp = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                Map<String, String> cookie = (Map<String, String>) sp.getAll();
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookie.entrySet()){
                    sb.append(e.getKey()).append("=").append(e.getValue()).append(";");
                }
                if (headers.get("Cookie") != null) {
                    headers.remove("Cookie");
                }
                headers.put("Cookie", sb.toString());
                return headers;
            }

        };
        reqQueue.add(stringRequest);
    }

    /**
     * POST whose response is parsed as JSON before it reaches the callback.
     */
    public void sendStringRequestByPost(final String path, final Map<String, String> params,
                                        final Callback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, path,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // A null or non-JSON body only shows the get_data_error toast; neither
                        // callback method is called in that case.
                        if(response != null && JsonUtil.isLegalJson(response)) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                // Only status 200 reaches onDataGetCorrect. Any other status shows
                                // the URL-decoded info text as a toast and calls no callback
                                // method, e.g. {"status":500,"info":"bad%20input"} shows "bad
                                // input".
                                if(jsonResponse.getInt("status") ==  200)
                                    callback.onDataGetCorrect(jsonResponse);
                                else {
                                    String info = URLDecoder.decode(jsonResponse.getString("info"),"UTF8");
                                    Toast.makeText(mContext, info,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A missing status or info key is reported as an error, so the
                                // caller stops waiting.
                                e.printStackTrace();
                                callback.onNetworkError(new VolleyError(e));
                            } catch (UnsupportedEncodingException e) {
                                // A decode failure only prints the trace; neither callback method
                                // runs.
                                e.printStackTrace();
                            }
                        }else {
                            Toast.makeText(mContext, R.string.get_data_error, Toast
                                    .LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onNetworkError(volleyError);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                params.put("version", "2");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences sp = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                Map<String, String> cookie = (Map<String, String>) sp.getAll();
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : cookie.entrySet()) {
                    sb.append(e.getKey()).append("=").append(e.getValue()).append(";");
                }
                if (headers.get("Cookie") != null) {
                    headers.remove("Cookie");
                }
                // This variant sends only the userinfo entries, without source or app_version.
                headers.put("Cookie", sb.toString());
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                response.headers.entrySet();

                return super.parseNetworkResponse(response);
            }
        };
        reqQueue.add(stringRequest);
    }

    /**
     * Used by the GET and by the first POST; it receives the raw response body.
     */
    public interface StringRequestCallback {
        public void onDataGetCorrect(String responseStr);
        public void onNetworkError(VolleyError networkError);
    }

    /**
     * Same as StringRequestCallback, plus the id that was passed to the send call.
     */
    public interface StringRequestCallback2 {
        public void onDataGetCorrect(String responseStr,int id);
        public void onNetworkError(VolleyError networkError,int id);
    }

    /**
     * Receives the parsed JSON object only when its status is 200.
     */
    public interface Callback {
        public void onDataGetCorrect(JSONObject jsonObject);
        public void onNetworkError(VolleyError networkError);
    }
}
