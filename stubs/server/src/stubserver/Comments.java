/*
 * Part of the stand-in for the shop's servers (which can't be had). This module serves comments:
 * the logged-in user's comment list, adding comments (multipart, photos under "pic"), the image
 * upload, the stored photos, and the user's score records (MyScoreActivity posts to the bare
 * host http://m.server.example, whose "/" Browse hands over here). State is seeded from
 * data/comments.json; the orders commented are checked against and marked in Orders.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comments {

    static final String SERVER = "http://m.server.example";

    private static StubServer server;
    private static final List<JSONObject> comments = new ArrayList<>();
    private static final List<JSONObject> scores = new ArrayList<>();
    private static int pageSize;
    private static int contentMin;
    private static int contentMax;
    private static int maxPics;
    private static int integralPerComment;
    private static int integralPerPic;
    private static JSONArray satisfaction;
    private static int nextId = 1;

    private Comments() {
    }

    static synchronized void register(StubServer s) {
        server = s;
        JSONObject d = s.load("comments");
        try {
            pageSize = d.getInt("page_size");
            contentMin = d.getInt("content_min");
            contentMax = d.getInt("content_max");
            maxPics = d.getInt("max_pics");
            integralPerComment = d.getInt("integral_per_comment");
            integralPerPic = d.getInt("integral_per_pic");
            satisfaction = d.getJSONArray("satisfaction");
            JSONArray c = d.getJSONArray("comments");
            for (int i = 0; i < c.length(); i++) {
                JSONObject comment = c.getJSONObject(i);
                JSONArray images = comment.getJSONArray("images");
                JSONArray urls = new JSONArray();
                for (int j = 0; j < images.length(); j++) {
                    Browse.addImage(s, images.getString(j));
                    urls.put(Browse.imageUrl(images.getString(j)));
                }
                comment.put("images", urls);
                comments.add(comment);
                nextId = Math.max(nextId, comment.getInt("id") + 1);
            }
            JSONArray sc = d.getJSONArray("scores");
            for (int i = 0; i < sc.length(); i++) {
                scores.add(sc.getJSONObject(i));
                nextId = Math.max(nextId, sc.getJSONObject(i).getInt("id") + 1);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("comments.json: " + e.getMessage(), e);
        }

        s.on("/service/appCommentList", Comments::commentList);
        s.on("/service/appAddComment", Comments::addComment);
        s.on("/service/appUploadImage", Comments::uploadImage);
    }

    /** Test hook: the stored comment on the child order (its images as urls), or null. */
    public static synchronized JSONObject commentOnOrder(String orderId) {
        for (JSONObject c : comments) {
            if (c.optString("order_id").equals(orderId)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- comment list

    /** page: the user's comments, newest first. */
    private static synchronized Reply commentList(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.getString("user_id").equals(u.id)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparing((JSONObject c) -> c.optString("addtime")).reversed()
                .thenComparing(Comparator.comparing((JSONObject c) -> c.optString("id")).reversed()));
        int page = Browse.intParam(r, "page", 1);
        JSONArray data = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * pageSize; i < mine.size() && data.length() < pageSize; i++) {
            data.put(commentJson(mine.get(i)));
        }
        return Reply.ok(data);
    }

    private static JSONObject commentJson(JSONObject c) throws JSONException {
        JSONObject p = Browse.product(c.getString("product_id"));
        JSONObject order = Orders.orderInfo(c.getString("order_id"));
        JSONObject j = new JSONObject();
        j.put("id", c.getString("id"));
        j.put("product_id", p.getString("id"));
        j.put("order_id", c.getString("order_id"));
        j.put("product_image", Browse.imageUrl(p.getString("image")));
        j.put("product_title", p.getString("title"));
        j.put("product_price", Browse.money(p.getDouble("price")));
        j.put("product_url", Browse.productUrl(p.getString("id")));
        j.put("meal_name", order != null ? order.getString("meal") : "");
        j.put("product_buy_time", order != null ? order.getString("addtime") : "");
        j.put("level", c.getInt("level"));
        j.put("satisfaction_text", satisfaction.getString(c.getInt("level")));
        j.put("integral", String.valueOf(c.getInt("integral")));
        j.put("content", c.getString("content"));
        j.put("is_anonymous", c.getInt("is_anonymous"));
        j.put("status", c.getInt("status"));
        j.put("images", c.getJSONArray("images"));
        j.put("addtime", c.getString("addtime"));
        return j;
    }

    // ---------------------------------------------------------------- add comment

    /**
     * Multipart (as ImageUploadUtil sends it): comments[i][product_id], [order_id], [order_type],
     * [level] (0 satisfied, 1 common, 2 not satisfied), [content] (15-500 characters),
     * [is_anonymous] (2 anonymous, 1 not), [pic_num] (how many of the "pic" files, in order, are
     * this comment's), and optionally [pic_urls] (comma-separated urls of photos already uploaded
     * through appUploadImage). All comments are checked before any is stored. Answers status,
     * integral (the points earned) and info.
     */
    private static synchronized Reply addComment(Request r) throws Exception {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        List<Request.Part> pics = r.files("pic");
        List<JSONObject> adding = new ArrayList<>();
        int picIndex = 0;
        for (int i = 0; r.param("comments[" + i + "][order_id]") != null; i++) {
            String prefix = "comments[" + i + "]";
            String orderId = r.param(prefix + "[order_id]");
            String productId = r.param(prefix + "[product_id]");
            String content = r.param(prefix + "[content]");
            JSONObject order = Orders.commentableOrder(u.id, orderId);
            if (order == null) {
                return Reply.fail(400, "订单" + orderId + "不存在或不能评论");
            }
            JSONObject p = Browse.product(order.getString("product_id"));
            if (!p.getString("id").equals(productId)
                    || (r.param(prefix + "[order_type]") != null && !p.getString("type_id").equals(r.param(prefix + "[order_type]")))) {
                return Reply.fail(400, "订单" + orderId + "的商品信息不符");
            }
            int length = content == null ? 0 : content.codePointCount(0, content.length());
            if (length < contentMin || length > contentMax) {
                return Reply.fail(400, "评论长度应在" + contentMin + "-" + contentMax + "字之间");
            }
            Integer level = integer(r.param(prefix + "[level]"));
            if (level == null || level < 0 || level >= satisfaction.length()) {
                return Reply.fail(400, "请选择评价等级");
            }
            Integer anonymous = integer(r.param(prefix + "[is_anonymous]"));
            if (anonymous == null || (anonymous != 1 && anonymous != 2)) {
                return Reply.fail(400, "匿名参数不正确");
            }
            String picNumText = r.param(prefix + "[pic_num]");
            Integer picNum = picNumText == null ? Integer.valueOf(0) : integer(picNumText);
            List<String> urls = new ArrayList<>();
            String picUrls = r.param(prefix + "[pic_urls]");
            if (picUrls != null) {
                for (String url : picUrls.split(",")) {
                    if (!url.trim().isEmpty()) {
                        urls.add(url.trim());
                    }
                }
            }
            if (picNum == null || picNum < 0 || picIndex + picNum > pics.size()) {
                return Reply.fail(400, "图片数量不正确");
            }
            if (picNum + urls.size() > maxPics) {
                return Reply.fail(400, "每条评论最多" + maxPics + "张图片");
            }
            for (int k = 0; k < adding.size(); k++) {
                if (adding.get(k).getString("order_id").equals(orderId)) {
                    return Reply.fail(400, "订单" + orderId + "重复评论");
                }
            }
            JSONObject c = new JSONObject();
            c.put("user_id", u.id);
            c.put("order_id", orderId);
            c.put("product_id", p.getString("id"));
            c.put("level", level.intValue());
            c.put("is_anonymous", anonymous.intValue());
            c.put("content", content);
            c.put("status", 1);
            c.put("pic_from", picIndex);
            c.put("pic_num", picNum.intValue());
            c.put("pic_urls", new JSONArray(urls));
            picIndex += picNum;
            adding.add(c);
        }
        if (adding.isEmpty()) {
            return Reply.fail(400, "没有要发表的评论");
        }
        int total = 0;
        String now = now();
        for (JSONObject c : adding) {
            JSONArray images = new JSONArray();
            for (int k = 0; k < c.getInt("pic_num"); k++) {
                images.put(store(pics.get(c.getInt("pic_from") + k)));
            }
            JSONArray urls = c.getJSONArray("pic_urls");
            for (int k = 0; k < urls.length(); k++) {
                images.put(urls.getString(k));
            }
            int integral = integralPerComment + integralPerPic * images.length();
            total += integral;
            c.remove("pic_from");
            c.remove("pic_num");
            c.remove("pic_urls");
            c.put("id", String.valueOf(nextId++));
            c.put("images", images);
            c.put("integral", integral);
            c.put("addtime", now);
            comments.add(c);
            Orders.markCommented(c.getString("order_id"));
            scores.add(new JSONObject()
                    .put("id", String.valueOf(nextId++))
                    .put("user_id", u.id)
                    .put("score", 0)
                    .put("frozen_score", integral)
                    .put("reason", "点评奖励（审核中）：" + Browse.product(c.getString("product_id")).getString("title"))
                    .put("addtime", now));
            StubServer.log("comment " + c.getString("id") + " on order " + c.getString("order_id") + " by user " + u.id
                    + " with " + images.length() + " photo(s)");
        }
        return Reply.json(new JSONObject()
                .put("status", 200)
                .put("integral", String.valueOf(total))
                .put("info", java.net.URLEncoder.encode("点评成功，审核通过后获得" + total + "积分", "UTF-8")));
    }

    private static Integer integer(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String now() {
        return java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    // ---------------------------------------------------------------- images

    /** multipart "pic": stores the photo and answers data {url}. */
    private static synchronized Reply uploadImage(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        List<Request.Part> pics = r.files("pic");
        if (pics.isEmpty() || pics.get(0).data.length == 0) {
            return Reply.fail(400, "请选择图片");
        }
        return Reply.ok(new JSONObject().put("url", store(pics.get(0))));
    }

    /** Keeps the photo and serves it at /upload/<n>.<ext>; answers its url. */
    private static String store(Request.Part part) {
        String type = part.contentType == null || part.contentType.isEmpty() ? "application/octet-stream" : part.contentType;
        String ext = "jpg";
        String name = part.filename == null ? "" : part.filename.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1 && name.substring(dot + 1).matches("[a-z0-9]{1,5}")) {
            ext = name.substring(dot + 1);
        }
        final String file = (nextId++) + "." + ext;
        final byte[] data = part.data;
        server.on("/upload/" + file, req -> Reply.bytes(type, data));
        return SERVER + "/upload/" + file;
    }

    // ---------------------------------------------------------------- score

    /** The user's score records, newest first (MyScoreActivity sends no parameters). */
    static synchronized Reply scoreRecords(Request r) throws JSONException {
        Accounts.User u = r.user();
        if (u == null) {
            return Reply.notLoggedIn();
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject s : scores) {
            if (s.getString("user_id").equals(u.id)) {
                mine.add(s);
            }
        }
        mine.sort(Comparator.comparing((JSONObject s) -> s.optString("addtime")).reversed());
        JSONArray data = new JSONArray();
        for (JSONObject s : mine) {
            data.put(new JSONObject()
                    .put("id", s.getString("id"))
                    .put("score", String.valueOf(s.getInt("score")))
                    .put("frozen_score", String.valueOf(s.getInt("frozen_score")))
                    .put("reason", s.getString("reason"))
                    .put("addtime", s.getString("addtime")));
        }
        return Reply.ok(data);
    }
}
