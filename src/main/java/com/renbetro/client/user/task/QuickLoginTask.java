/*
 * Logs the user in by posting the given form fields on a background thread through the
 * application's shared HTTP client, with a progress dialog shown meanwhile. On status 200 it
 * copies the client's cookies into the "cookie" and "userinfo" preferences, sets the user id as a
 * push tag, and posts it to the server through the nested SendTagTask. It then opens MainActivity2
 * or finishes the current screen. On any other status it wipes both preference files, the shared
 * cookie store and the WebView cookies, and shows the server's message.
 */
package com.renbetro.client.user.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.renbetro.client.user.R;
import com.renbetro.client.user.activity.MainActivity2;
import com.renbetro.client.user.application.RenbetroApplication;
import com.renbetro.client.user.util.DialogUtil;
import com.renbetro.client.user.util.HttpUtil;
import com.renbetro.client.user.util.JsonUtil;
import com.renbetro.client.user.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLoginTask extends AsyncTask<List<NameValuePair>, Void, String> {

    private Context mContext;

    private DialogUtil mDialog;

    private DefaultHttpClient mClient;

    /**
     * Chooses what happens after a successful login: true opens MainActivity2 with
     * FLAG_ACTIVITY_CLEAR_TOP, false finishes the calling Activity.
     */
    private boolean isFromRegister = false;

    /**
     * Both constructors take the shared client and the progress dialog at creation; the dialog is
     * shown in onPreExecute and dismissed first in onPostExecute, whatever the outcome.
     */
    public QuickLoginTask(Context context) {
        mContext = context;
        mClient = RenbetroApplication.mClient;
        mDialog = DialogUtil.getInstance(mContext, R.string.is_logining);
    }

    public QuickLoginTask(Context context, boolean isFromRegister) {
        mContext = context;
        mClient = RenbetroApplication.mClient;
        mDialog = DialogUtil.getInstance(mContext, R.string.is_logining);
        this.isFromRegister = isFromRegister;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mDialog.showDialog();

    }

    @Override
    protected String doInBackground(List<NameValuePair>... params) {

        // Re-read so the request uses whatever client the application holds when the task runs;
        // onPostExecute later reads cookies from this same field.
        mClient = RenbetroApplication.mClient;

        HttpUtil httpUtil = HttpUtil.getInstance(mContext);


        // Only the first parameter list is sent, so callers pass one list of form fields.
        String result = httpUtil.sendRequestByPost(mClient,
                "https://m.travelapp.example/passport/doLoginForApp", params[0]);

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        mDialog.dismissDialog();

        try {
            LogUtil.i(this, "登录结果 " + result);
            // A null reply or a reply that is not JSON ends here with a failure toast and leaves
            // stored cookies untouched.
            if (result == null || !JsonUtil.isLegalJson(result)) {
                Toast.makeText(mContext, R.string.login_failed, Toast.LENGTH_SHORT).show();

                return;
            }

            JSONObject responseJson = new JSONObject(result);
            SharedPreferences spCookie = mContext.getSharedPreferences("cookie", Context.MODE_PRIVATE);
            SharedPreferences spUserInfo = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

            // A missing status or info key throws JSONException, which is only printed below, so
            // no toast or navigation follows.
            if (responseJson.getInt("status") == 200) {//登录成功

                Editor cookieEditor = spCookie.edit();
                Editor userInfoEditor = spUserInfo.edit();

                String domain = "";

                List<Cookie> cookies = mClient.getCookieStore().getCookies();

                // Each cookie is stored twice: under its name as a header fragment (name "a",
                // value "b", domain "x" gives "a=b;domain=x"), and as its bare value; domain ends
                // as the last cookie's domain.
                for (Cookie c : cookies) {

                    cookieEditor.putString(c.getName(), c.getName() + "=" + c.getValue() + ";domain=" + c.getDomain());
                    userInfoEditor.putString(c.getName(), c.getValue());
                    domain = c.getDomain();
                }


                cookieEditor.putString("date1", System.currentTimeMillis() + "");

                // With no cookies the loop never runs, so the fixed default domain is used for the
                // source entry.
                if ("".equals(domain)) {
                    domain = "travelapp.example";
                }


                cookieEditor.putString("source", "source=android_renbetro;domain=" + domain);
                userInfoEditor.putString("source", "android_renbetro");


                // Must be committed before m_uid is read back from spUserInfo below.
                cookieEditor.commit();
                userInfoEditor.commit();


                Toast.makeText(mContext, R.string.login_success, Toast.LENGTH_SHORT).show();

                // Comes from the cookie named m_uid stored above, or "0" when there was none, and
                // is URL-decoded because cookie values are stored as sent.
                String m_uid = spUserInfo.getString("m_uid", "0");

                m_uid = URLDecoder.decode(m_uid, "UTF8");

                // Fields that bind this user to the push ids held on the application object;
                // source and login_status are always "1".
                List<NameValuePair> bindUserList = new ArrayList<NameValuePair>();

                BasicNameValuePair userNameValuePair = new BasicNameValuePair("user_id", m_uid);
                BasicNameValuePair buserNameValuePair = new BasicNameValuePair("b_user_id", RenbetroApplication.bUserId);
                BasicNameValuePair channelNameValuePair = new BasicNameValuePair("channel_id", RenbetroApplication.channelId);
                BasicNameValuePair device_type_ValuePair = new BasicNameValuePair("source", "1");
                BasicNameValuePair login_status_ValuePair = new BasicNameValuePair("login_status", "1");

                bindUserList.add(userNameValuePair);
                bindUserList.add(buserNameValuePair);
                bindUserList.add(channelNameValuePair);
                bindUserList.add(device_type_ValuePair);
                bindUserList.add(login_status_ValuePair);

                List<String> tags = new ArrayList<String>();

                tags.add(m_uid);
                // The user id is set as the only push tag; the server call that follows runs on
                // its own and its result is only logged.
                PushManager.setTags(mContext, tags);

                SendTagTask sendTagTask = new SendTagTask();
                sendTagTask.execute(bindUserList);

                // When isFromRegister is false, mContext must be an Activity, because it is cast
                // in order to finish it.
                if (isFromRegister) {
                    Intent toMainIntent = new Intent(mContext, MainActivity2.class);
                    toMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(toMainIntent);
                } else {
                    ((Activity) mContext).finish();
                }

            } else {//登陆失败

                // A rejected login clears every stored cookie and user field, the shared client's
                // cookies and the WebView cookie jar, so no earlier session survives.
                spCookie.edit().clear().commit();
                spUserInfo.edit().clear().commit();

                RenbetroApplication.mClient.getCookieStore().clear();


                // CookieSyncManager must exist before getInstance is called, and the sync after
                // the removals writes them through to persistent storage.
                CookieSyncManager.createInstance(mContext);
                CookieSyncManager.getInstance().startSync();
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                CookieSyncManager.getInstance().stopSync();


                String info = responseJson.getString("info");
                Toast.makeText(mContext, URLDecoder.decode(info, "UTF8"), Toast.LENGTH_SHORT).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        super.onPostExecute(result);

    }


    //设置tag
    private class SendTagTask extends AsyncTask<List<NameValuePair>, Void, String> {


        /**
         * Posts the binding fields built in onPostExecute without passing the shared client; the
         * reply only affects logging, never the UI.
         */
        @Override
        protected String doInBackground(List<NameValuePair>... params) {

            String result = HttpUtil.getInstance(mContext)
                    .sendRequestByPost("https://www.travelapp.example/svc_mobile/appInsertBaiduUser", params[0]);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtil.i(this, "设置tag result" + result);

            try {
                // Null, non-JSON, non-200 and unparsable replies all log the same failure line.
                if (result == null || !JsonUtil.isLegalJson(result)) {
                    LogUtil.i(this, "设置tag失败");
                    return;
                }

                JSONObject resultJson = new JSONObject(result);
                int status = resultJson.getInt("status");
                if (status == 200) {
                    LogUtil.i(this, "设置tag成功");
                } else {
                    LogUtil.i(this, "设置tag失败");
                }
            } catch (JSONException e) {
                LogUtil.i(this, "设置tag失败");
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }
}
