/*
 * Part of the stand-in for the shop's servers, which can't be had: the accounts module. It serves
 * the constants (/service/getConst), login (/passport/doLoginForApp), the push binding
 * (/svc_mobile/appInsertBaiduUser), the member endpoints (user info, nickname, password, email
 * and mobile with verification codes), password recovery by mobile or email, and the message
 * center. Users, messages and constants are seeded from data/accounts.json and kept in memory.
 *
 * The session: login sets the cookies m_uid (the user id encrypted, Base64, then URL-encoded) and
 * m_nickname (URL-encoded). The app keeps them in its "userinfo" preferences and sends them back
 * in the Cookie header; member endpoints know the user from m_uid and answer
 * Reply.notLoggedIn() without it. Verification codes are six random digits, kept with their
 * email or mobile number until used, and logged, since mail and SMS are not sent.
 */
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Accounts {

    public static final class User {
        public final String id;
        /** Login name; an account logs in with its name, mobile or email. */
        public String name;
        public String nickname;
        public String email;
        public String mobile;
        /** Key of the constants' moblieAreaCode, "" when no mobile is bound. */
        public String mobileAreaCode;
        public String password;
        /** Push binding recorded by appInsertBaiduUser. */
        public String bUserId;
        public String channelId;

        User(String id) {
            this.id = id;
        }
    }

    private static final class Message {
        final String id;
        final String userId;
        final String text;
        boolean read;

        Message(String id, String userId, String text, boolean read) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.read = read;
        }
    }

    /** A verification code waiting for use; area is the moblieAreaCode key for mobile codes. */
    private static final class Code {
        final String code;
        final String area;

        Code(String code, String area) {
            this.code = code;
            this.area = area;
        }
    }

    static final int BAD_REQUEST = 400;
    static final int WRONG_PASSWORD = 403;
    static final int NOT_FOUND = 404;
    static final int TAKEN = 409;

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern DIGITS = Pattern.compile("^[0-9]+$");
    /** Key of the m_uid "encryption"; fixed, so a session survives a restart of the stand-in. */
    private static final SecretKeySpec UID_KEY =
            new SecretKeySpec("stub-session-key".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Object LOCK = new Object();
    private static JSONObject constants;
    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final List<Message> messages = new ArrayList<Message>();
    /** Issued codes by lower-case email or mobile number. */
    private static final Map<String, Code> codes = new HashMap<String, Code>();
    /** Mobile numbers whose recovery code was checked and which may now set a new password. */
    private static final Set<String> recoveryChecked = new HashSet<String>();

    private Accounts() {
    }

    static void register(StubServer s) {
        seed(s.load("accounts"));

        s.on("/service/getConst", r -> {
            synchronized (LOCK) {
                return Reply.ok(new JSONObject(constants.toString()));
            }
        });
        s.on("/passport/doLoginForApp", Accounts::login);
        s.on("/svc_mobile/appInsertBaiduUser", Accounts::insertBaiduUser);

        s.on("/member/appuserInfo", Accounts::userInfo);
        s.on("/member/appUpdateNickname", Accounts::updateNickname);
        s.on("/member/appUpdatePassword", Accounts::updatePassword);
        s.on("/member/sendUpdateEmailVerifyCode", Accounts::sendUpdateEmailCode);
        s.on("/member/appUpdateEmail", Accounts::updateEmail);
        s.on("/member/sendUpdateMobileVerifyCode", Accounts::sendUpdateMobileCode);
        s.on("/member/appUpdateMobile", Accounts::updateMobile);

        s.on("/passport/sendMobileRetrievePasswordVerifyCode", Accounts::sendRecoveryMobileCode);
        s.on("/passport/appCheckMobileRetrievePassword", Accounts::checkRecoveryMobileCode);
        s.on("/passport/appMobileRetrievePasswordSetPasswordSecond", Accounts::setPasswordByMobile);
        s.on("/passport/appRetrievePasswordByEmail", Accounts::sendRecoveryEmailCode);
        s.on("/passport/appRetrievePasswordByEmailVerifyInfoSecond", Accounts::checkRecoveryEmailCode);
        s.on("/passport/appRetrievePasswordByEmailResultSecond", Accounts::setPasswordByEmail);

        s.on("/service/appMessageCenter", Accounts::messageCenter);
        s.on("/service/appReadMessage", Accounts::readMessage);
    }

    private static void seed(JSONObject data) {
        synchronized (LOCK) {
            try {
                constants = data.getJSONObject("constants");
                users.clear();
                JSONArray us = data.getJSONArray("users");
                for (int i = 0; i < us.length(); i++) {
                    JSONObject o = us.getJSONObject(i);
                    User u = new User(o.getString("id"));
                    u.name = o.optString("name", "");
                    u.nickname = o.optString("nickname", "");
                    u.email = o.optString("email", "");
                    u.mobile = o.optString("mobile", "");
                    u.mobileAreaCode = o.optString("mobile_area_code", "");
                    u.password = o.getString("password");
                    users.put(u.id, u);
                }
                messages.clear();
                JSONArray ms = data.getJSONArray("messages");
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject o = ms.getJSONObject(i);
                    messages.add(new Message(o.getString("id"), o.getString("user_id"),
                            o.getString("message"), "1".equals(o.optString("is_read"))));
                }
            } catch (JSONException e) {
                throw new IllegalStateException("bad data/accounts.json: " + e, e);
            }
        }
    }

    // ---- test hooks ----

    /** The newest code issued to this email or mobile number and not used yet; null when none. */
    public static String lastCode(String emailOrMobile) {
        synchronized (LOCK) {
            Code c = codes.get(key(emailOrMobile));
            return c == null ? null : c.code;
        }
    }

    /** The seeded or current user with this id, or null. */
    public static User user(String id) {
        synchronized (LOCK) {
            return users.get(id);
        }
    }

    // ---- session ----

    /** The m_uid cookie value (before URL-encoding) of a user. */
    static String sessionOf(User u) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, UID_KEY);
            return Base64.getEncoder().encodeToString(c.doFinal(u.id.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user of an m_uid value, given decoded (as the tasks and the Cookie header give it) or
     * still URL-encoded (as InfoCenterActivity sends it as user_id); null when unknown.
     */
    static User userBySession(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        User u = decrypt(token);
        if (u == null && token.indexOf('%') >= 0) {
            try {
                u = decrypt(URLDecoder.decode(token.replace("+", "%2B"), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return u;
    }

    private static User decrypt(String token) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, UID_KEY);
            String id = new String(c.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
            synchronized (LOCK) {
                return users.get(id);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---- constants ----

    private static boolean isAreaCode(String key) {
        return key != null && constants.optJSONObject("moblieAreaCode") != null
                && constants.optJSONObject("moblieAreaCode").has(key);
    }

    // ---- login and push binding ----

    private static Reply login(Request r) throws Exception {
        String account = trim(r.param("username"));
        String password = r.param("password");
        if (account.isEmpty() || password == null || password.isEmpty()) {
            return Reply.fail(BAD_REQUEST, "请输入账号和密码");
        }
        User u;
        synchronized (LOCK) {
            u = findByAccount(account);
            if (u == null) {
                return Reply.fail(NOT_FOUND, "账号不存在");
            }
            if (!u.password.equals(password)) {
                return Reply.fail(WRONG_PASSWORD, "账号或密码错误");
            }
        }
        JSONObject data = new JSONObject();
        data.put("nickname", u.nickname);
        StubServer.log("  login " + u.name + " (id " + u.id + ")");
        return Reply.ok(data)
                .cookie("m_uid", URLEncoder.encode(sessionOf(u), "UTF-8"))
                .cookie("m_nickname", encodeCookie(u.nickname));
    }

    private static Reply insertBaiduUser(Request r) throws Exception {
        User u = userBySession(r.param("user_id"));
        if (u == null) {
            return Reply.fail(NOT_FOUND, "用户不存在");
        }
        synchronized (LOCK) {
            u.bUserId = r.param("b_user_id");
            u.channelId = r.param("channel_id");
        }
        StubServer.log("  push binding of user " + u.id + ": b_user_id " + u.bUserId
                + ", channel_id " + u.channelId);
        JSONObject data = new JSONObject();
        data.put("b_user_id", u.bUserId == null ? "" : u.bUserId);
        data.put("channel_id", u.channelId == null ? "" : u.channelId);
        return Reply.ok(data);
    }

    // ---- member endpoints (need the session) ----

    private static Reply userInfo(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        JSONObject data = new JSONObject();
        synchronized (LOCK) {
            data.put("email", u.email);
            data.put("mobile", u.mobile);
            data.put("nickname", u.nickname);
            data.put("mobile_area_code", u.mobileAreaCode);
        }
        return Reply.ok(data);
    }

    private static Reply updateNickname(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String nickname = trim(r.param("nickname"));
        if (nickname.isEmpty()) {
            return Reply.fail(BAD_REQUEST, "昵称不能为空");
        }
        synchronized (LOCK) {
            u.nickname = nickname;
        }
        JSONObject data = new JSONObject();
        data.put("nickname", nickname);
        return Reply.ok(data);
    }

    private static Reply updatePassword(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String old = r.param("oldpassword");
        String password = r.param("password");
        synchronized (LOCK) {
            if (old == null || !u.password.equals(old)) {
                return Reply.fail(WRONG_PASSWORD, "原密码错误");
            }
            String bad = checkPassword(password);
            if (bad != null) {
                return Reply.fail(BAD_REQUEST, bad);
            }
            u.password = password;
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply sendUpdateEmailCode(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String email = trim(r.param("email"));
        if (!EMAIL.matcher(email).matches()) {
            return Reply.fail(BAD_REQUEST, "邮箱格式不正确");
        }
        synchronized (LOCK) {
            User owner = findByEmail(email);
            if (owner != null && owner != u) {
                return Reply.fail(TAKEN, "该邮箱已被其他账号绑定");
            }
            issueCode(email, null);
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply updateEmail(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String email = trim(r.param("email"));
        String code = trim(r.param("verify_code"));
        synchronized (LOCK) {
            if (!codeMatches(email, null, code)) {
                return Reply.fail(BAD_REQUEST, "验证码错误或已失效");
            }
            User owner = findByEmail(email);
            if (owner != null && owner != u) {
                return Reply.fail(TAKEN, "该邮箱已被其他账号绑定");
            }
            codes.remove(key(email));
            u.email = email;
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply sendUpdateMobileCode(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String area = trim(r.param("moblie_area_code"));
        String mobile = trim(r.param("mobile"));
        synchronized (LOCK) {
            if (!isAreaCode(area)) {
                return Reply.fail(BAD_REQUEST, "请选择手机号所在的国家或地区");
            }
            if (!DIGITS.matcher(mobile).matches()) {
                return Reply.fail(BAD_REQUEST, "手机号格式不正确");
            }
            User owner = findByMobile(mobile);
            if (owner != null && owner != u) {
                return Reply.fail(TAKEN, "该手机号已被其他账号绑定");
            }
            issueCode(mobile, area);
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply updateMobile(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String area = trim(r.param("moblie_area_code"));
        String mobile = trim(r.param("mobile"));
        String code = trim(r.param("verify_code"));
        synchronized (LOCK) {
            if (!codeMatches(mobile, area, code)) {
                return Reply.fail(BAD_REQUEST, "验证码错误或已失效");
            }
            User owner = findByMobile(mobile);
            if (owner != null && owner != u) {
                return Reply.fail(TAKEN, "该手机号已被其他账号绑定");
            }
            codes.remove(key(mobile));
            u.mobile = mobile;
            u.mobileAreaCode = area;
        }
        return Reply.ok(new JSONObject());
    }

    // ---- password recovery (no session) ----

    private static Reply sendRecoveryMobileCode(Request r) throws Exception {
        String area = trim(r.param("moblie_area_code"));
        String mobile = trim(r.param("mobile"));
        synchronized (LOCK) {
            User u = findByMobile(mobile);
            if (u == null || !u.mobileAreaCode.equals(area)) {
                return Reply.fail(NOT_FOUND, "该手机号未注册");
            }
            recoveryChecked.remove(mobile);
            issueCode(mobile, area);
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply checkRecoveryMobileCode(Request r) throws Exception {
        String area = trim(r.param("moblie_area_code"));
        String mobile = trim(r.param("mobile"));
        String code = trim(r.param("verifycode"));
        synchronized (LOCK) {
            if (findByMobile(mobile) == null) {
                return Reply.fail(NOT_FOUND, "该手机号未注册");
            }
            if (!codeMatches(mobile, area, code)) {
                return Reply.fail(BAD_REQUEST, "验证码错误或已失效");
            }
            codes.remove(key(mobile));
            recoveryChecked.add(mobile);
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply setPasswordByMobile(Request r) throws Exception {
        String mobile = trim(r.param("mobile"));
        String password = r.param("password");
        synchronized (LOCK) {
            User u = findByMobile(mobile);
            if (u == null || !recoveryChecked.contains(mobile)) {
                return Reply.fail(BAD_REQUEST, "请先验证手机号");
            }
            String bad = checkPassword(password);
            if (bad != null) {
                return Reply.fail(BAD_REQUEST, bad);
            }
            recoveryChecked.remove(mobile);
            u.password = password;
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply sendRecoveryEmailCode(Request r) throws Exception {
        String email = trim(r.param("email"));
        synchronized (LOCK) {
            if (findByEmail(email) == null) {
                return Reply.fail(NOT_FOUND, "该邮箱未注册");
            }
            issueCode(email, null);
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply checkRecoveryEmailCode(Request r) throws Exception {
        String email = trim(r.param("email"));
        String code = trim(r.param("verify_string"));
        synchronized (LOCK) {
            if (findByEmail(email) == null) {
                return Reply.fail(NOT_FOUND, "该邮箱未注册");
            }
            // the code stays until the new password is set with it
            if (!codeMatches(email, null, code)) {
                return Reply.fail(BAD_REQUEST, "验证码错误或已失效");
            }
        }
        return Reply.ok(new JSONObject());
    }

    private static Reply setPasswordByEmail(Request r) throws Exception {
        String email = trim(r.param("email"));
        String code = trim(r.param("verify_string"));
        String password = r.param("password");
        synchronized (LOCK) {
            User u = findByEmail(email);
            if (u == null) {
                return Reply.fail(NOT_FOUND, "该邮箱未注册");
            }
            if (!codeMatches(email, null, code)) {
                return Reply.fail(BAD_REQUEST, "验证码错误或已失效");
            }
            String bad = checkPassword(password);
            if (bad != null) {
                return Reply.fail(BAD_REQUEST, bad);
            }
            codes.remove(key(email));
            u.password = password;
        }
        return Reply.ok(new JSONObject());
    }

    // ---- messages ----

    private static Reply messageCenter(Request r) throws Exception {
        User u = userBySession(r.param("user_id"));
        if (u == null) {
            return Reply.notLoggedIn();
        }
        JSONArray data = new JSONArray();
        synchronized (LOCK) {
            // newest first
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m.userId.equals(u.id)) {
                    JSONObject o = new JSONObject();
                    o.put("id", m.id);
                    o.put("is_read", m.read ? "1" : "0");
                    o.put("message", m.text);
                    data.put(o);
                }
            }
        }
        return Reply.ok(data);
    }

    private static Reply readMessage(Request r) throws Exception {
        User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String id = trim(r.param("msg_id"));
        synchronized (LOCK) {
            for (Message m : messages) {
                if (m.id.equals(id) && m.userId.equals(u.id)) {
                    m.read = true;
                    JSONObject data = new JSONObject();
                    data.put("id", m.id);
                    data.put("is_read", "1");
                    return Reply.ok(data);
                }
            }
        }
        return Reply.fail(NOT_FOUND, "消息不存在");
    }

    // ---- helpers (callers hold LOCK where they touch state) ----

    private static User findByAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.name) || account.equals(u.mobile)
                    || (!u.email.isEmpty() && account.equalsIgnoreCase(u.email))) {
                return u;
            }
        }
        return null;
    }

    private static User findByEmail(String email) {
        if (email.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static User findByMobile(String mobile) {
        if (mobile.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private static void issueCode(String to, String area) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        codes.put(key(to), new Code(code, area));
        StubServer.log("code for " + to + ": " + code);
    }

    private static boolean codeMatches(String to, String area, String code) {
        Code c = codes.get(key(to));
        return c != null && !code.isEmpty() && c.code.equals(code)
                && (c.area == null ? area == null : c.area.equals(area));
    }

    /** The shop's password rule, the same the app checks: 6 to 16 characters. */
    private static String checkPassword(String password) {
        if (password == null || password.isEmpty()) {
            return "密码不能为空";
        }
        if (password.length() < 6 || password.length() > 16) {
            return "密码长度须为6-16位";
        }
        return null;
    }

    private static String key(String emailOrMobile) {
        return emailOrMobile == null ? "" : emailOrMobile.trim().toLowerCase(Locale.ROOT);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** URL-encodes a cookie value with %20 for spaces, as the app decodes it with URLDecoder. */
    private static String encodeCookie(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
