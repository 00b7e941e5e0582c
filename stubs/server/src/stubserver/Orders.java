/*
 * Part of the stand-in for the shop's servers (which can't be had). This module serves the
 * logged-in user's orders: the order groups with their child orders, vouchers (and their one SMS
 * resend), coupons, the hotel and flight+hotel order details, and payment: the pay info of a group,
 * the pay pages, the WeChat prepay answer and the WeChat pay query. State is seeded from
 * data/orders.json (products from browse.json); nothing marks a group paid but the test hook
 * markPaid.
 */
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Orders {

    static final String MALL = "http://m.tripmall.example";
    static final String ALIPAY_URL = MALL + "/pay/alipay?order_group_id=";
    static final String WECHAT_PREPAY_URL = MALL + "/pay/wechatPrepay?order_group_id=";
    static final String UNIONPAY_URL = MALL + "/pay/unionpay?order_group_id=";
    static final String CREDIT_CARD_URL = MALL + "/pay/creditcard?order_group_id=";
    static final String RESULT_URL = MALL + "/pay/result?order_group_id=";
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String WECHAT_PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
    private static final String WECHAT_KEY = "stand-in-wechat-key";

    /** state name -> {status, text}; status ids are the constants' "order" keys. */
    private static JSONObject states;
    /** The "order" status id that means any status. */
    private static String allStatus;
    private static int pageSize;
    /** Product type names of the constants (sort_type_lable.sort_type_order_list). */
    private static JSONObject typeNames = new JSONObject();

    private static final Map<String, JSONObject> groups = new LinkedHashMap<>();
    /** productorderid -> its group */
    private static final Map<String, JSONObject> groupOfOrder = new LinkedHashMap<>();
    private static final List<JSONObject> tickets = new ArrayList<>();
    private static final List<JSONObject> coupons = new ArrayList<>();
    private static JSONObject details;
    private static int nextTicketId;

    private Orders() {
    }

    static synchronized void register(StubServer s) {
        load(s.load("orders"));
        try {
            typeNames = s.load("accounts").getJSONObject("constants").getJSONObject("status")
                    .getJSONObject("sort_type_lable").getJSONObject("sort_type_order_list");
        } catch (JSONException e) {
            StubServer.log("orders: no product type names in accounts.json: " + e.getMessage());
        }

        s.on("/member/apporderListGroupLabel", Orders::groupList);
        s.on("/member/appTicketListLabel", Orders::ticketList);
        s.on("/member/anewSendTicket", Orders::resendTicket);
        s.on("/member/appCouponListLabel", Orders::couponList);
        s.on("/member/appOrderDetail", Orders::orderDetail);
        s.on("/member/orderdetail", Orders::orderDetailPage);
        s.on("/member/extinfo", Orders::extInfoPage);
        s.on("/pay/payurl", Orders::payUrl);
        s.on("/pay/wechatPrepay", Orders::wechatPrepay);
        s.on("/pay/queryWechatOrder/", Orders::queryWechatOrder);
        s.on("/pay/alipay", r -> payPage(r, "支付宝支付"));
        s.on("/pay/unionpay", r -> payPage(r, "银联支付"));
        s.on("/pay/creditcard", r -> payPage(r, "信用卡支付"));
        s.on("/pay/result", Orders::resultPage);
    }

    private static void load(JSONObject d) {
        try {
            states = d.getJSONObject("states");
            allStatus = d.getString("all_status");
            pageSize = d.getInt("page_size");
            JSONArray g = d.getJSONArray("groups");
            for (int i = 0; i < g.length(); i++) {
                JSONObject group = g.getJSONObject(i);
                groups.put(group.getString("ordergroupid"), group);
                JSONArray orders = group.getJSONArray("orders");
                for (int j = 0; j < orders.length(); j++) {
                    groupOfOrder.put(orders.getJSONObject(j).getString("productorderid"), group);
                }
            }
            JSONArray t = d.getJSONArray("tickets");
            for (int i = 0; i < t.length(); i++) {
                tickets.add(t.getJSONObject(i));
                nextTicketId = Math.max(nextTicketId, t.getJSONObject(i).getInt("id") + 1);
            }
            JSONArray c = d.getJSONArray("coupons");
            for (int i = 0; i < c.length(); i++) {
                coupons.add(c.getJSONObject(i));
            }
            details = d.getJSONObject("details");
        } catch (JSONException e) {
            throw new IllegalStateException("orders.json: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- test hooks and lookups

    /**
     * Test hook: marks an unpaid order group paid (as the billing service would once the money
     * arrived). Its child orders get vouchers and the WeChat query answers the result page.
     */
    public static synchronized void markPaid(String orderGroupId) {
        JSONObject g = groups.get(orderGroupId);
        if (g == null) {
            throw new IllegalArgumentException("no order group " + orderGroupId);
        }
        try {
            if (!"unpaid".equals(g.getString("state"))) {
                return;
            }
            g.put("state", "paid");
            JSONArray orders = g.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                JSONObject p = Browse.product(o.getString("product_id"));
                int id = nextTicketId++;
                tickets.add(new JSONObject()
                        .put("id", String.valueOf(id))
                        .put("user_id", g.getString("user_id"))
                        .put("ordergroupid", orderGroupId)
                        .put("productorderid", o.getString("productorderid"))
                        .put("serialno", "RB" + o.getString("productorderid") + String.format("%02d", id % 100))
                        .put("secret", String.format("%06d", (id * 7919L) % 1000000))
                        .put("date", LocalDate.now().plusDays(p.getInt("before_day") + 7L).toString())
                        .put("status", "0")
                        .put("is_need_send", true)
                        .put("phone", "400-820-1234")
                        .put("address", p.getString("m_title") + "前台")
                        .put("address_en", "Front Desk, Service Point #" + p.getString("id"))
                        .put("name_en", "Product #" + p.getString("id"))
                        .put("meal_en", "Standard"));
            }
            StubServer.log("order group " + orderGroupId + " marked paid");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The child order if it is the user's and may be commented now (its group is completed and it
     * has no comment yet), else null.
     */
    static synchronized JSONObject commentableOrder(String userId, String orderId) {
        JSONObject g = orderId == null ? null : groupOfOrder.get(orderId);
        if (g == null || !g.optString("user_id").equals(userId)) {
            return null;
        }
        JSONObject o = child(g, orderId);
        return o != null && commentStatus(g, o) ? o : null;
    }

    /** The child order with its group's fields (for a comment's product info), or null. */
    static synchronized JSONObject orderInfo(String orderId) {
        JSONObject g = orderId == null ? null : groupOfOrder.get(orderId);
        if (g == null) {
            return null;
        }
        try {
            JSONObject o = child(g, orderId);
            return new JSONObject(o.toString())
                    .put("ordergroupid", g.getString("ordergroupid"))
                    .put("addtime", g.getString("addtime"))
                    .put("user_id", g.getString("user_id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records that the child order has been commented; it leaves the group's comment button. */
    static synchronized void markCommented(String orderId) {
        JSONObject g = groupOfOrder.get(orderId);
        if (g != null) {
            try {
                child(g, orderId).put("commented", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static JSONObject child(JSONObject g, String orderId) {
        JSONArray orders = g.optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i);
            if (o.optString("productorderid").equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    private static boolean commentStatus(JSONObject g, JSONObject o) {
        return "completed".equals(g.optString("state")) && !o.optBoolean("commented");
    }

    // ---------------------------------------------------------------- order groups

    /** status: an "order" status id (all_status for any); producttype: "all" or a product type. */
    private static synchronized Reply groupList(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String status = r.param("status");
        String type = r.param("producttype");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject g : groups.values()) {
            if (!g.getString("user_id").equals(u.id)) {
                continue;
            }
            if (status != null && !status.isEmpty() && !status.equals(allStatus) && !"all".equals(status)
                    && !status.equals(state(g).getString("status"))) {
                continue;
            }
            if (type != null && !type.isEmpty() && !"all".equals(type) && !hasType(g, type)) {
                continue;
            }
            mine.add(g);
        }
        mine.sort(Comparator.comparing((JSONObject g) -> g.optString("addtime")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject g : mine) {
            data.put(groupJson(g));
        }
        return Reply.ok(data);
    }

    private static boolean hasType(JSONObject g, String type) throws JSONException {
        JSONArray orders = g.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (productType(orders.getJSONObject(i)).equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static String productType(JSONObject order) throws JSONException {
        return Browse.product(order.getString("product_id")).getString("type_id");
    }

    private static JSONObject state(JSONObject g) throws JSONException {
        return states.getJSONObject(g.getString("state"));
    }

    private static JSONObject groupJson(JSONObject g) throws JSONException {
        String id = g.getString("ordergroupid");
        String stateName = g.getString("state");
        JSONArray orders = g.getJSONArray("orders");
        JSONArray children = new JSONArray();
        double money = 0;
        boolean needComment = false;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            JSONObject c = childJson(g, o);
            money += o.getDouble("money");
            needComment |= c.getBoolean("commentStatus");
            children.put(c);
        }
        JSONObject out = new JSONObject();
        out.put("ordergroupid", id);
        out.put("num", String.valueOf(orders.length()));
        out.put("money", Browse.money(money));
        out.put("addtime", g.getString("addtime"));
        out.put("status", state(g).getString("status"));
        out.put("status_text", state(g).getString("text"));
        out.put("producttype", Integer.parseInt(productType(orders.getJSONObject(0))));
        out.put("h5_url", MALL + "/member/orderdetail?order_group_id=" + id);
        out.put("is_view_ticket", "paid".equals(stateName) || "completed".equals(stateName));
        out.put("is_need_pay", "unpaid".equals(stateName));
        out.put("is_need_comment", needComment);
        out.put("pay_url", MALL + "/pay/topay?order_group_id=" + id);
        out.put("data", children);
        return out;
    }

    private static JSONObject childJson(JSONObject g, JSONObject o) throws JSONException {
        JSONObject p = Browse.product(o.getString("product_id"));
        String orderId = o.getString("productorderid");
        JSONObject c = new JSONObject();
        c.put("productorderid", orderId);
        c.put("producttype", Integer.parseInt(p.getString("type_id")));
        c.put("title", p.getString("title"));
        c.put("meal_name", o.getString("meal"));
        c.put("status_text", state(g).getString("text"));
        c.put("money", Browse.money(o.getDouble("money")));
        c.put("room_cnt", String.valueOf(o.getInt("room_cnt")));
        c.put("adult_cnt", String.valueOf(o.getInt("adult_cnt")));
        c.put("child_cnt", String.valueOf(o.getInt("child_cnt")));
        c.put("is_have_ext", o.getInt("is_have_ext"));
        c.put("is_need_ext", o.getInt("is_need_ext"));
        c.put("buchong_url", MALL + "/member/extinfo?order_id=" + orderId);
        c.put("h5_url", MALL + "/member/orderdetail?order_id=" + orderId);
        c.put("commentStatus", commentStatus(g, o));
        c.put("comment_img", Browse.imageUrl(p.getString("image")));
        c.put("comment_title", p.getString("title"));
        c.put("comment_money1", Browse.money(p.getDouble("price")));
        c.put("comment_productsId", p.getString("id"));
        return c;
    }

    // ---------------------------------------------------------------- vouchers

    /** status: a "ticket" status id or "all"; type_id: "all" or a product type; page. */
    private static synchronized Reply ticketList(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String status = r.param("status");
        String type = r.param("type_id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject t : tickets) {
            if (!t.getString("user_id").equals(u.id)) {
                continue;
            }
            if (status != null && !status.isEmpty() && !"all".equals(status) && !status.equals(t.getString("status"))) {
                continue;
            }
            JSONObject order = child(groupOfOrder.get(t.getString("productorderid")), t.getString("productorderid"));
            if (type != null && !type.isEmpty() && !"all".equals(type) && !type.equals(productType(order))) {
                continue;
            }
            mine.add(t);
        }
        mine.sort(Comparator.comparing((JSONObject t) -> t.optString("date")).reversed()
                .thenComparing(t -> t.optString("id")));
        int page = Browse.intParam(r, "page", 1);
        JSONArray data = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * pageSize; i < mine.size() && data.length() < pageSize; i++) {
            data.put(ticketJson(mine.get(i)));
        }
        if (data.length() == 0 && page > 1) {
            return Reply.fail(201, "没有更多消费卷了");
        }
        return Reply.ok(data);
    }

    private static JSONObject ticketJson(JSONObject t) throws JSONException {
        String orderId = t.getString("productorderid");
        JSONObject o = child(groupOfOrder.get(orderId), orderId);
        JSONObject p = Browse.product(o.getString("product_id"));
        JSONObject j = new JSONObject();
        j.put("id", t.getString("id"));
        j.put("ordergroupid", t.getString("ordergroupid"));
        j.put("productorderid", orderId);
        j.put("title", p.getString("title"));
        j.put("name", p.getString("m_title"));
        j.put("nameEn", t.getString("name_en"));
        j.put("mealName", o.getString("meal"));
        j.put("mealNameEn", t.getString("meal_en"));
        j.put("date", t.getString("date"));
        j.put("serialno", t.getString("serialno"));
        j.put("secret", t.getString("secret"));
        j.put("type", p.getString("type_id"));
        j.put("roomCnt", String.valueOf(o.getInt("room_cnt")));
        j.put("adultCnt", String.valueOf(o.getInt("adult_cnt")));
        j.put("childCnt", String.valueOf(o.getInt("child_cnt")));
        j.put("phone", t.getString("phone"));
        j.put("address", t.getString("address"));
        j.put("address_en", t.getString("address_en"));
        boolean placed = p.getDouble("latitude") != 0 || p.getDouble("longitude") != 0;
        j.put("latitude", placed ? String.valueOf(p.getDouble("latitude")) : "0");
        j.put("longitude", placed ? String.valueOf(p.getDouble("longitude")) : "0");
        j.put("status", t.getString("status"));
        j.put("is_need_send", t.getBoolean("is_need_send"));
        j.put("url", Browse.productUrl(p.getString("id")));
        return j;
    }

    /** id, order_group_id, title, serialno, secret: one resend per voucher. */
    private static synchronized Reply resendTicket(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String id = r.param("id");
        for (JSONObject t : tickets) {
            if (t.getString("id").equals(id) && t.getString("user_id").equals(u.id)) {
                if (!t.getString("serialno").equals(r.param("serialno")) || !t.getString("secret").equals(r.param("secret"))
                        || (r.param("order_group_id") != null && !t.getString("ordergroupid").equals(r.param("order_group_id")))) {
                    return Reply.fail(400, "消费卷信息不符");
                }
                if (!t.getBoolean("is_need_send")) {
                    return Reply.fail(400, "该消费卷的短信已重发过，不能再次发送");
                }
                t.put("is_need_send", false);
                StubServer.log("voucher " + id + " resent to user " + u.id);
                return Reply.ok(new JSONObject().put("id", id).put("is_need_send", false));
            }
        }
        return Reply.fail(404, "消费卷不存在");
    }

    // ---------------------------------------------------------------- coupons

    /** status: 0 not used, 1 used, 2 expired (as of today); page. */
    private static synchronized Reply couponList(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String status = r.param("status");
        String today = LocalDate.now().toString();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject c : coupons) {
            if (c.getString("user_id").equals(u.id) && couponState(c, today).equals(status)) {
                mine.add(c);
            }
        }
        int page = Browse.intParam(r, "page", 1);
        JSONArray data = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * pageSize; i < mine.size() && data.length() < pageSize; i++) {
            JSONObject c = mine.get(i);
            String state = couponState(c, today);
            JSONObject j = new JSONObject();
            j.put("coupon_code", c.getString("coupon_code"));
            j.put("status", state);
            j.put("time", "1".equals(state) ? c.getString("used_time")
                    : "2".equals(state) ? c.getString("valid_until")
                    : c.getString("valid_from") + " 至 " + c.getString("valid_until"));
            j.put("des", c.getString("des"));
            j.put("discount_money", Browse.money(c.getDouble("discount_money")));
            JSONArray types = c.getJSONArray("producttypes");
            j.put("producttypesall", types.length() == 0 ? 1 : 0);
            JSONObject names = new JSONObject();
            for (int k = 0; k < types.length(); k++) {
                names.put(types.getString(k), typeNames.optString(types.getString(k), types.getString(k)));
            }
            j.put("producttypes", names);
            data.put(j);
        }
        if (data.length() == 0 && page > 1) {
            return Reply.fail(201, "没有更多优惠券了");
        }
        return Reply.ok(data);
    }

    private static String couponState(JSONObject c, String today) {
        if (!c.optString("used_time").isEmpty()) {
            return "1";
        }
        return c.optString("valid_until").compareTo(today) < 0 ? "2" : "0";
    }

    // ---------------------------------------------------------------- order details

    /** order_id, order_type: 1 a hotel order, 3 a flight+hotel order, of the user. */
    private static synchronized Reply orderDetail(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String orderId = r.param("order_id");
        String type = r.param("order_type");
        JSONObject g = orderId == null ? null : groupOfOrder.get(orderId);
        JSONObject d = orderId == null ? null : details.optJSONObject(orderId);
        if (g == null || !g.getString("user_id").equals(u.id) || d == null || !d.getString("order_type").equals(type)) {
            return Reply.fail(404, "订单不存在");
        }
        JSONObject o = child(g, orderId);
        JSONObject p = Browse.product(o.getString("product_id"));
        JSONObject data = new JSONObject();
        data.put("order_id", orderId);
        data.put("order_type", type);
        data.put("title", p.getString("title"));
        if ("1".equals(type)) {
            data.put("address", d.getString("address"));
            data.put("meal", o.getString("meal"));
            data.put("checkin_date", d.getString("checkin_date"));
            data.put("checkout_date", d.getString("checkout_date"));
            data.put("cnt", String.valueOf(o.getInt("room_cnt")));
            data.put("link_name", g.getString("link_name"));
            data.put("link_mobile", g.getString("link_mobile"));
            data.put("link_wechat", g.getString("link_wechat"));
        } else {
            data.put("flightRoute", d.getJSONArray("flightRoute"));
            data.put("hotel", d.getJSONArray("hotel"));
            data.put("visitor", d.getJSONArray("visitor"));
            data.put("link_info", new JSONObject()
                    .put("link_name", g.getString("link_name"))
                    .put("link_mobile", g.getString("link_mobile"))
                    .put("link_wechat", g.getString("link_wechat")));
        }
        return Reply.ok(data);
    }

    // ---------------------------------------------------------------- pay

    /**
     * order_group_id (in the query): the group's child orders and the pay addresses in
     * PayMethodActivity's row order: 0 Alipay page, 1 WeChat prepay URL, 2 and 3 web pay pages
     * (the app appends the group id to 0, 2 and 3).
     */
    private static synchronized Reply payUrl(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String id = r.param("order_group_id");
        JSONObject g = id == null ? null : groups.get(id);
        if (g == null || !g.getString("user_id").equals(u.id)) {
            return Reply.fail(404, "订单不存在");
        }
        if (!"unpaid".equals(g.getString("state"))) {
            return Reply.fail(400, "该订单" + state(g).getString("text") + "，无需支付");
        }
        JSONArray info = new JSONArray();
        JSONArray orders = g.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            info.put(new JSONObject()
                    .put("productorderid", o.getString("productorderid"))
                    .put("title", Browse.product(o.getString("product_id")).getString("title"))
                    .put("money", Browse.money(o.getDouble("money"))));
        }
        JSONArray urls = new JSONArray();
        urls.put(ALIPAY_URL);
        urls.put(WECHAT_PREPAY_URL + id);
        urls.put(UNIONPAY_URL);
        urls.put(CREDIT_CARD_URL);
        return Reply.ok(new JSONObject().put("orderinfo", info).put("url", urls));
    }

    /** The WeChat prepay data of an unpaid group of the user, or retcode/retmsg. */
    private static synchronized Reply wechatPrepay(Request r) throws Exception {
        Accounts.User u = r.user();
        if (u == null) {
            return wechatError(-2, "请先登录");
        }
        String id = r.param("order_group_id");
        JSONObject g = id == null ? null : groups.get(id);
        if (g == null || !g.getString("user_id").equals(u.id)) {
            return wechatError(-1, "订单不存在");
        }
        if (!"unpaid".equals(g.getString("state"))) {
            return wechatError(-3, "该订单" + state(g).getString("text") + "，无需支付");
        }
        // The prepay id is made here from the current time and the group id, and no WeChat Pay
        // server is asked. In real WeChat Pay, a prepay id is only issued by WeChat's unified
        // order call.
        String prepayId = "wx" + System.currentTimeMillis() + id;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String pkg = "Sign=WXPay";
        String sign = md5("appid=" + WECHAT_APP_ID + "&noncestr=" + nonce + "&package=" + pkg + "&partnerid=" + WECHAT_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + WECHAT_KEY).toUpperCase();
        g.put("prepayid", prepayId);
        JSONObject o = new JSONObject();
        o.put("retcode", 0);
        o.put("retmsg", "ok");
        o.put("appid", WECHAT_APP_ID);
        o.put("partnerid", WECHAT_PARTNER_ID);
        o.put("prepayid", prepayId);
        o.put("noncestr", nonce);
        o.put("timestamp", timestamp);
        o.put("package", pkg);
        o.put("sign", sign);
        return Reply.json(o);
    }

    private static Reply wechatError(int code, String msg) throws Exception {
        return Reply.json(new JSONObject().put("retcode", code).put("retmsg", java.net.URLEncoder.encode(msg, "UTF-8")));
    }

    /** 200 with info = the result page only when the group is paid. */
    private static synchronized Reply queryWechatOrder(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        String id = r.param("order_group_id");
        JSONObject g = id == null ? null : groups.get(id);
        if (g == null || !g.getString("user_id").equals(u.id)) {
            return Reply.fail(404, "订单不存在");
        }
        String stateName = g.getString("state");
        if (!"paid".equals(stateName) && !"completed".equals(stateName)) {
            return Reply.fail(400, "订单未支付");
        }
        return Reply.json(new JSONObject().put("status", 200).put("info", RESULT_URL + id));
    }

    private static synchronized Reply payPage(Request r, String method) throws JSONException {
        String id = r.param("order_group_id");
        JSONObject g = id == null ? null : groups.get(id);
        StringBuilder b = Browse.page(method);
        b.append("<h1>").append(method).append("</h1>\n");
        if (g == null) {
            b.append("<p>订单不存在</p>\n");
        } else {
            b.append("<p>订单号：").append(id).append("</p>\n<p>金额：￥").append(groupJson(g).getString("money")).append("</p>\n");
            b.append("<p>状态：").append(state(g).getString("text")).append("</p>\n");
        }
        return Reply.html(b.append("</body></html>\n").toString());
    }

    private static synchronized Reply resultPage(Request r) throws JSONException {
        String id = r.param("order_group_id");
        JSONObject g = id == null ? null : groups.get(id);
        StringBuilder b = Browse.page("支付结果");
        String stateName = g == null ? "" : g.getString("state");
        boolean paid = "paid".equals(stateName) || "completed".equals(stateName);
        b.append("<h1>").append(paid ? "支付成功" : "订单未支付").append("</h1>\n");
        if (g != null) {
            b.append("<p>订单号：").append(id).append("</p>\n");
        }
        b.append("<p><a id='orders' href='").append(MALL).append("/member/orderlist'>查看我的订单</a></p>\n");
        return Reply.html(b.append("</body></html>\n").toString());
    }

    /** The page a group's or a child order's h5_url opens. */
    private static synchronized Reply orderDetailPage(Request r) throws JSONException {
        Accounts.User u = r.user();
        String groupId = r.param("order_group_id");
        String orderId = r.param("order_id");
        JSONObject g = groupId != null ? groups.get(groupId) : orderId != null ? groupOfOrder.get(orderId) : null;
        StringBuilder b = Browse.page("订单详情");
        if (g == null || u == null || !g.getString("user_id").equals(u.id)) {
            return Reply.html(b.append("<p>订单不存在或未登录</p></body></html>\n").toString());
        }
        JSONObject j = groupJson(g);
        b.append("<h1>订单 ").append(j.getString("ordergroupid")).append("</h1>\n<p>").append(j.getString("status_text"))
                .append(" ￥").append(j.getString("money")).append(" ").append(j.getString("addtime")).append("</p>\n<ul>\n");
        JSONArray children = j.getJSONArray("data");
        for (int i = 0; i < children.length(); i++) {
            JSONObject c = children.getJSONObject(i);
            if (orderId == null || orderId.equals(c.getString("productorderid"))) {
                b.append("<li>").append(c.getString("productorderid")).append(" ").append(Browse.esc(c.getString("title")))
                        .append(" ￥").append(c.getString("money")).append("</li>\n");
            }
        }
        b.append("</ul>\n");
        if (j.getBoolean("is_need_pay")) {
            b.append("<p><a id='pay' href='").append(j.getString("pay_url")).append("'>去支付</a></p>\n");
        }
        return Reply.html(b.append("</body></html>\n").toString());
    }

    /** The supplementary information page a child order's buchong_url opens. */
    private static synchronized Reply extInfoPage(Request r) {
        StringBuilder b = Browse.page("补充信息");
        b.append("<h1>补充出行信息</h1>\n<p>订单号：").append(Browse.esc(String.valueOf(r.param("order_id")))).append("</p>\n");
        b.append("<form><p>出行人姓名 <input name='name'/></p><p>航班号 <input name='flight'/></p></form>\n");
        return Reply.html(b.append("</body></html>\n").toString());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
