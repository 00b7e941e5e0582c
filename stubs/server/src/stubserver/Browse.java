/*
 * Part of the stand-in for the shop's servers (which can't be had). This module serves browsing:
 * the destinations tab (appdescity), the city index and its product pages, the flight+hotel and
 * group tour lists with their filters, the label lists, nearby list and nearby map, the home page,
 * product list and product detail pages, the route map page, generated images and the update
 * download. Everything is computed from the countries, cities and products seeded from
 * data/browse.json and from the request's parameters.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Browse {

    /** Where generated images are served; every image field points here. */
    static final String IMAGE_BASE = "http://m.travelapp.example/images/";
    /** Product detail pages (WebViewActivity shows a share button for "/detail/productdetail"). */
    static final String DETAIL_URL = "http://m.travel-shop.example/detail/productdetail?id=";
    /** The file DownloadService fetches. */
    static final String DOWNLOAD_PATH = "/download/renbetro.apk";

    private static final Map<String, JSONObject> countries = new LinkedHashMap<>();
    private static final Map<String, JSONObject> cities = new LinkedHashMap<>();
    private static final Map<String, JSONObject> labels = new LinkedHashMap<>();
    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<String> sortTypes = new ArrayList<>();
    private static final Map<String, byte[]> images = new HashMap<>();
    private static int pageSize;
    private static int mapPageSize;
    private static double nearCityKm;
    private static double nearbyKm;
    private static String servicePhone;
    private static byte[] apk;

    private Browse() {
    }

    static synchronized void register(StubServer s) {
        load(s.load("browse"));

        s.on("/welcome/appdescity", Browse::desCity);
        s.on("/welcome/appJpzCityProductShow", Browse::cityProductShow);
        s.on("/welcome/ajaxcityproduct", Browse::ajaxCityProduct);
        s.on("/product/appflighthotelfiltertype", Browse::flightHotelFilter);
        s.on("/product/appteamtourfiltertype", Browse::teamTourFilter);
        s.on("/product/appproductlist", Browse::productList);
        s.on("/product/appproductListlable", Browse::labelList);
        s.on("/product/appProductListLableNearBy", Browse::nearbyList);
        s.on("/product/appNearbyMap", Browse::nearbyMap);
        s.on("/app/routemap.html", r -> Reply.html(routeMapPage()));
        s.on("/", Browse::home);
        s.on("/product/productList", Browse::productListPage);
        s.on("/detail/productdetail", Browse::productDetailPage);
        s.on(DOWNLOAD_PATH, r -> Reply.bytes("application/vnd.android.package-archive", apk));
        for (String name : images.keySet()) {
            s.on("/images/" + name + ".png", r -> Reply.bytes("image/png", image(name)));
        }
    }

    private static void load(JSONObject d) {
        try {
            for (JSONObject c : objects(d.getJSONArray("countries"))) {
                countries.put(c.getString("id"), c);
            }
            for (JSONObject c : objects(d.getJSONArray("cities"))) {
                cities.put(c.getString("id"), c);
                images.put(c.getString("image"), null);
            }
            for (JSONObject l : objects(d.getJSONArray("labels"))) {
                labels.put(l.getString("id"), l);
                images.put(l.getString("image"), null);
            }
            for (JSONObject p : objects(d.getJSONArray("products"))) {
                products.put(p.getString("id"), p);
                images.put(p.getString("image"), null);
            }
            JSONArray sorts = d.getJSONArray("sorttype");
            for (int i = 0; i < sorts.length(); i++) {
                sortTypes.add(sorts.getString(i));
            }
            pageSize = d.getInt("page_size");
            mapPageSize = d.getInt("map_page_size");
            nearCityKm = d.getDouble("near_city_km");
            nearbyKm = d.getDouble("nearby_km");
            servicePhone = d.getString("service_phone");
            // Some KB of deterministic bytes for the update download.
            apk = new byte[d.getInt("download_size")];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) (i * 31 + (i >> 8));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("browse.json: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- lookups for other modules

    /** The seeded product with this id, or null. */
    static synchronized JSONObject product(String id) {
        return id == null ? null : products.get(id);
    }

    static String imageUrl(String name) {
        return IMAGE_BASE + name + ".png";
    }

    static String productUrl(String id) {
        return DETAIL_URL + id;
    }

    /** Registers one more image name (e.g. a comment photo kept by another module). */
    static synchronized void addImage(StubServer s, String name) {
        if (!images.containsKey(name)) {
            images.put(name, null);
            s.on("/images/" + name + ".png", r -> Reply.bytes("image/png", image(name)));
        }
    }

    // ---------------------------------------------------------------- destinations and city index

    /** x = latitude, y = longitude; the nearest seeded destination city within near_city_km. */
    private static synchronized Reply desCity(Request r) throws JSONException {
        double[] at = location(r.param("x"), r.param("y"));
        JSONObject data = new JSONObject();
        JSONObject mine = null;
        if (at != null) {
            double best = Double.MAX_VALUE;
            for (JSONObject c : cities.values()) {
                double km = km(at[0], at[1], c.getDouble("latitude"), c.getDouble("longitude"));
                if (c.getBoolean("destination") && km <= nearCityKm && km < best) {
                    best = km;
                    mine = c;
                }
            }
        }
        data.put("is_have_city", mine != null ? "1" : "0");
        if (mine != null) {
            data.put("mycity", new JSONObject()
                    .put("id", mine.getString("id"))
                    .put("name", mine.getString("name"))
                    .put("image", imageUrl(mine.getString("image"))));
        }
        JSONArray ads = new JSONArray();
        for (JSONObject c : cities.values()) {
            if (c.getBoolean("ad")) {
                ads.put(new JSONObject()
                        .put("city_id", c.getString("id"))
                        .put("city_name", c.getString("name"))
                        .put("image", imageUrl(c.getString("image"))));
            }
        }
        data.put("ad_list_descity", ads);
        return Reply.ok(data);
    }

    /** The product types the city has products of, and the first page of its products. */
    private static synchronized Reply cityProductShow(Request r) throws JSONException {
        String cityId = r.param("city_id");
        JSONObject city = cityId == null ? null : cities.get(cityId);
        if (city == null) {
            return Reply.fail(404, "城市不存在");
        }
        List<JSONObject> inCity = cityProducts(cityId);
        JSONArray types = new JSONArray();
        for (JSONObject l : labels.values()) {
            for (JSONObject p : inCity) {
                if (p.getString("lable_id").equals(l.getString("id"))) {
                    types.put(new JSONObject()
                            .put("id", l.getString("id"))
                            .put("name", l.getString("name"))
                            .put("image", imageUrl(l.getString("image"))));
                    break;
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("product_type", types);
        data.put("product", page(inCity, 1, pageSize, null));
        return Reply.ok(data);
    }

    /** A page of the city's products; status 201 when the page is past the last one. */
    private static synchronized Reply ajaxCityProduct(Request r) throws JSONException {
        String cityId = r.param("city_id");
        if (cityId == null || !cities.containsKey(cityId)) {
            return Reply.fail(404, "城市不存在");
        }
        JSONArray page = page(cityProducts(cityId), intParam(r, "nowpage", 1), pageSize, null);
        if (page.length() == 0) {
            return Reply.fail(201, "没有更多数据了");
        }
        return Reply.ok(page);
    }

    /** The city's label products (not flight+hotel or group tours), best sellers first. */
    private static List<JSONObject> cityProducts(String cityId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (p.getString("city_id").equals(cityId) && labels.containsKey(p.getString("lable_id"))) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("sale_num")).reversed());
        return list;
    }

    // ---------------------------------------------------------------- flight+hotel and group tours

    private static synchronized Reply flightHotelFilter(Request r) throws JSONException {
        JSONArray desCity = new JSONArray();
        for (JSONObject country : countries.values()) {
            JSONArray cityInfo = new JSONArray();
            for (JSONObject c : cities.values()) {
                if (c.getBoolean("destination") && c.getString("country_id").equals(country.getString("id"))) {
                    cityInfo.put(new JSONObject().put("city_id", c.getString("id")).put("city_name", c.getString("name")));
                }
            }
            if (cityInfo.length() > 0) {
                desCity.put(new JSONObject()
                        .put("country_id", country.getString("id"))
                        .put("country_name", country.getString("name"))
                        .put("city_info", cityInfo));
            }
        }
        JSONObject data = new JSONObject();
        data.put("descity", desCity);
        data.put("sorttype", new JSONArray(sortTypes));
        data.put("city", startCities());
        return Reply.ok(data);
    }

    private static synchronized Reply teamTourFilter(Request r) throws JSONException {
        JSONArray desCountry = new JSONArray();
        desCountry.put(new JSONObject().put("id", "0").put("name", "不限"));
        for (JSONObject country : countries.values()) {
            for (JSONObject c : cities.values()) {
                if (c.getBoolean("destination") && c.getString("country_id").equals(country.getString("id"))) {
                    desCountry.put(new JSONObject().put("id", country.getString("id")).put("name", country.getString("name")));
                    break;
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("city", startCities());
        data.put("descountry", desCountry);
        data.put("sorttype", new JSONArray(sortTypes));
        return Reply.ok(data);
    }

    /** Start cities, "0" (any) first. */
    private static JSONArray startCities() throws JSONException {
        JSONArray start = new JSONArray();
        start.put(new JSONObject().put("id", "0").put("name", "不限"));
        for (JSONObject c : cities.values()) {
            if (c.getBoolean("start")) {
                start.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
            }
        }
        return start;
    }

    /**
     * type_id 3 (flight+hotel) or 14 (group tour); cityid = start city, descountryid, descityid
     * ("" or "0" for any); sort = index into sorttype; page.
     */
    private static synchronized Reply productList(Request r) throws JSONException {
        String typeId = r.param("type_id");
        String start = r.param("cityid");
        String desCountry = r.param("descountryid");
        String desCity = r.param("descityid");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : products.values()) {
            JSONObject city = cities.get(p.getString("city_id"));
            if (p.getString("type_id").equals(typeId)
                    && (any(start) || start.equals(p.getString("start_city_id")))
                    && (any(desCountry) || desCountry.equals(city.getString("country_id")))
                    && (any(desCity) || desCity.equals(p.getString("city_id")))) {
                list.add(p);
            }
        }
        sort(list, listSortKey(r.param("sort")), null);
        return Reply.ok(page(list, intParam(r, "page", 1), pageSize, null));
    }

    // ---------------------------------------------------------------- label lists, nearby, map

    /**
     * Hotel and local product lists: lable_id, des_city_id (optional), day_available, sort, page,
     * latitude, longitude (each product's "range" is its distance from there).
     */
    private static synchronized Reply labelList(Request r) throws JSONException {
        double[] at = location(r.param("latitude"), r.param("longitude"));
        List<JSONObject> list = filter(r.param("lable_id"), null, r.param("des_city_id"), r.param("day_available"));
        sort(list, listSortKey(r.param("sort")), at);
        return Reply.ok(page(list, intParam(r, "page", 1), pageSize, at));
    }

    /**
     * Nearby list: like the label lists, but only products with a place, and without a city only
     * those within nearby_km of the location sent; nearest first unless another sort is asked.
     */
    private static synchronized Reply nearbyList(Request r) throws JSONException {
        double[] at = location(r.param("latitude"), r.param("longitude"));
        List<JSONObject> list = nearby(filter(r.param("lable_id"), null, r.param("des_city_id"), r.param("day_available")),
                r.param("des_city_id"), at, true);
        sort(list, nearbySortKey(r.param("sort"), at), at);
        return Reply.ok(page(list, intParam(r, "page", 1), pageSize, at));
    }

    /**
     * Nearby map: type_id ("all" or a product type), day_available, sort, page, latitude,
     * longitude, des_city_id. With a city it answers all the city's products, those without a
     * place at "0","0" too (the app leaves them off the map).
     */
    private static synchronized Reply nearbyMap(Request r) throws JSONException {
        double[] at = location(r.param("latitude"), r.param("longitude"));
        List<JSONObject> list = nearby(filter(null, r.param("type_id"), r.param("des_city_id"), r.param("day_available")),
                r.param("des_city_id"), at, false);
        sort(list, nearbySortKey(r.param("sort"), at), at);
        return Reply.ok(page(list, intParam(r, "page", 1), mapPageSize, at));
    }

    private static List<JSONObject> filter(String labelId, String typeId, String cityId, String dayAvailable) throws JSONException {
        int maxBeforeDay = maxBeforeDay(dayAvailable);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (!labels.containsKey(p.getString("lable_id"))) {
                continue; // flight+hotel and group tours have their own lists
            }
            if ((any(labelId) || labelId.equals(p.getString("lable_id")))
                    && (any(typeId) || typeId.equals(p.getString("type_id")))
                    && (any(cityId) || cityId.equals(p.getString("city_id")))
                    && p.getInt("before_day") <= maxBeforeDay) {
                list.add(p);
            }
        }
        return list;
    }

    /** With a city: the city's products; without: those within nearby_km of the location. */
    private static List<JSONObject> nearby(List<JSONObject> list, String cityId, double[] at, boolean placedOnly) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject p : list) {
            boolean placed = placed(p);
            if (placedOnly && !placed) {
                continue;
            }
            if (any(cityId) && at != null
                    && (!placed || km(at[0], at[1], p.getDouble("latitude"), p.getDouble("longitude")) > nearbyKm)) {
                continue;
            }
            result.add(p);
        }
        return result;
    }

    /**
     * day_available: the filter_date_type ids of the constants. "all" (or none) for any; the
     * others bound how many days ahead a product must be booked.
     */
    private static int maxBeforeDay(String dayAvailable) {
        if (any(dayAvailable)) {
            return Integer.MAX_VALUE;
        }
        Integer days = DAY_AVAILABLE.get(dayAvailable);
        return days != null ? days : Integer.MAX_VALUE;
    }

    /** filter_date_type id -> most days ahead a product may need booking to match. */
    private static final Map<String, Integer> DAY_AVAILABLE = new HashMap<>();
    static {
        DAY_AVAILABLE.put("1", 0);  // 今天可订
        DAY_AVAILABLE.put("2", 1);  // 明天可订
        DAY_AVAILABLE.put("3", 7);  // 7天内可订
        DAY_AVAILABLE.put("4", 30); // 30天内可订
    }

    /** sort_type ids of the constants, and the index into sorttype: 0 default, 1 price up, 2 price down, 3 sales down. */
    private static String listSortKey(String sort) {
        if ("1".equals(sort)) return "price_asc";
        if ("2".equals(sort)) return "price_desc";
        if ("3".equals(sort)) return "sales";
        return "default";
    }

    /** nearby_sort_type ids of the constants: 0 (and "all") nearest first, 1 price up, 2 price down. */
    private static String nearbySortKey(String sort, double[] at) {
        if ("1".equals(sort)) return "price_asc";
        if ("2".equals(sort)) return "price_desc";
        return at != null ? "distance" : "default";
    }

    // ---------------------------------------------------------------- shared list helpers

    private static void sort(List<JSONObject> list, String key, double[] at) {
        Comparator<JSONObject> byId = Comparator.comparing(p -> p.optString("id"));
        switch (key) {
            case "price_asc":
                list.sort(Comparator.comparingDouble((JSONObject p) -> p.optDouble("price")).thenComparing(byId));
                break;
            case "price_desc":
                list.sort(Comparator.comparingDouble((JSONObject p) -> -p.optDouble("price")).thenComparing(byId));
                break;
            case "sales":
                list.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("sale_num")).thenComparing(byId));
                break;
            case "distance":
                if (at != null) {
                    list.sort(Comparator.comparingDouble((JSONObject p) -> placed(p)
                            ? km(at[0], at[1], p.optDouble("latitude"), p.optDouble("longitude"))
                            : Double.MAX_VALUE).thenComparing(byId));
                }
                break;
            default:
                break;
        }
    }

    private static JSONArray page(List<JSONObject> list, int page, int size, double[] at) throws JSONException {
        JSONArray out = new JSONArray();
        int from = (Math.max(page, 1) - 1) * size;
        for (int i = from; i < list.size() && i < from + size; i++) {
            out.put(toApp(list.get(i), at));
        }
        return out;
    }

    /** A product with every field the app's lists, maps and adapters read. */
    private static JSONObject toApp(JSONObject p, double[] at) {
        try {
            JSONObject city = cities.get(p.getString("city_id"));
            JSONObject country = countries.get(city.getString("country_id"));
            JSONObject start = cities.get(p.getString("start_city_id"));
            double price = p.getDouble("price");
            double salePrice = p.getDouble("sale_price");
            String discount = String.format(Locale.US, "%.1f", price / salePrice * 10);
            JSONObject o = new JSONObject();
            o.put("id", p.getString("id"));
            o.put("type_id", p.getString("type_id"));
            o.put("lable_id", p.getString("lable_id"));
            o.put("title", p.getString("title"));
            o.put("m_title", p.getString("m_title"));
            o.put("image", imageUrl(p.getString("image")));
            o.put("price", money(price));
            o.put("sale_price", money(salePrice));
            o.put("zhekou", discount);
            o.put("zk", discount);
            o.put("level", p.getString("level"));
            o.put("sale_num", String.valueOf(p.getInt("sale_num")));
            o.put("before_day", String.valueOf(p.getInt("before_day")));
            o.put("days", String.valueOf(p.getInt("days")));
            o.put("des_city_id", city.getString("id"));
            o.put("des_city", city.getString("name"));
            o.put("des_country_id", country.getString("id"));
            o.put("des_country", country.getString("name"));
            o.put("start_city_id", start != null ? start.getString("id") : "");
            o.put("city", start != null ? start.getString("name") : "");
            o.put("air_company_name", p.getString("air_company_name"));
            o.put("latitude", coordinate(p.getDouble("latitude")));
            o.put("longitude", coordinate(p.getDouble("longitude")));
            o.put("range", at != null && placed(p) ? distanceText(km(at[0], at[1], p.getDouble("latitude"), p.getDouble("longitude"))) : "");
            o.put("url", productUrl(p.getString("id")));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v);
    }

    private static String coordinate(double v) {
        return v == 0 ? "0" : String.valueOf(v);
    }

    private static boolean placed(JSONObject p) {
        return p.optDouble("latitude") != 0 || p.optDouble("longitude") != 0;
    }

    /** "850m" under a kilometre, else "3.2km". */
    static String distanceText(double km) {
        return km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.US, "%.1fkm", km);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The latitude/longitude sent, or null when either is missing or not a number. */
    private static double[] location(String lat, String lng) {
        try {
            if (lat == null || lng == null || lat.isEmpty() || lng.isEmpty()) {
                return null;
            }
            return new double[]{Double.parseDouble(lat), Double.parseDouble(lng)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "", "0", "all" or none: no filter. */
    private static boolean any(String v) {
        return v == null || v.isEmpty() || "0".equals(v) || "all".equalsIgnoreCase(v);
    }

    static int intParam(Request r, String name, int def) {
        try {
            String v = r.param(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static List<JSONObject> objects(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }

    // ---------------------------------------------------------------- pages

    /**
     * "/" on m.server.example is the score records (MyScoreActivity posts there); on the shop's
     * other hosts it is the home page MainFragment and WebViewActivity load.
     */
    private static Reply home(Request r) throws Exception {
        String host = r.host == null ? "" : r.host.toLowerCase(Locale.ROOT);
        if (host.startsWith("m.server.example")) {
            return Comments.scoreRecords(r);
        }
        synchronized (Browse.class) {
            StringBuilder b = page("首页");
            b.append("<h1>旅行商城</h1>\n<ul class='entry'>\n");
            b.append("<li><a id='flight_hotel' href='http://m.travelapp.example/product/productList?type_id=3&version=2'>机+酒</a></li>\n");
            b.append("<li><a id='tuan' href='http://m.travelapp.example/product/productList?type_id=14&version=2'>跟团游</a></li>\n");
            b.append("</ul>\n<h2>热门推荐</h2>\n<ul class='products'>\n");
            List<JSONObject> best = new ArrayList<>(products.values());
            sort(best, "sales", null);
            for (int i = 0; i < best.size() && i < 6; i++) {
                productItem(b, best.get(i));
            }
            b.append("</ul>\n<p><a href='tel:").append(servicePhone).append("'>客服电话 ").append(servicePhone).append("</a></p>\n");
            return Reply.html(b.append("</body></html>\n").toString());
        }
    }

    /** The web list of one product type (the app opens its own lists for 3 and 14 instead). */
    private static synchronized Reply productListPage(Request r) throws JSONException {
        String typeId = r.param("type_id");
        StringBuilder b = page("产品列表");
        b.append("<h1>产品列表</h1>\n<ul class='products'>\n");
        for (JSONObject p : products.values()) {
            if (p.getString("type_id").equals(typeId)) {
                productItem(b, p);
            }
        }
        return Reply.html(b.append("</ul>\n</body></html>\n").toString());
    }

    private static synchronized Reply productDetailPage(Request r) throws JSONException {
        JSONObject p = product(r.param("id"));
        if (p == null) {
            return Reply.html(page("产品不存在").append("<p>产品不存在</p></body></html>\n").toString());
        }
        JSONObject o = toApp(p, null);
        StringBuilder b = page(o.getString("title"));
        b.append("<h1>").append(esc(o.getString("title"))).append("</h1>\n");
        b.append("<img src='").append(o.getString("image")).append("' width='240'/>\n");
        b.append("<p>目的地：").append(esc(o.getString("des_country"))).append("-").append(esc(o.getString("des_city"))).append("</p>\n");
        b.append("<p>价格：￥").append(o.getString("price")).append(" <del>￥").append(o.getString("sale_price")).append("</del> ")
                .append(o.getString("zhekou")).append("折</p>\n");
        b.append("<p>已售：").append(o.getString("sale_num")).append("</p>\n");
        b.append("<p><a id='book' href='http://m.travel-shop.example/corder/add?product_id=").append(o.getString("id")).append("'>立即预订</a></p>\n");
        if (placed(p)) {
            b.append("<p><a id='map' href='http://m.travel-shop.example/map/index?lat=").append(o.getString("latitude"))
                    .append("&lng=").append(o.getString("longitude")).append("'>查看地图</a></p>\n");
        }
        b.append("<p><a href='tel:").append(servicePhone).append("'>客服电话</a></p>\n");
        b.append("<p><a id='home' href='http://m.travel-shop.example/'>返回首页</a></p>\n");
        return Reply.html(b.append("</body></html>\n").toString());
    }

    private static void productItem(StringBuilder b, JSONObject p) throws JSONException {
        b.append("<li><a href='").append(productUrl(p.getString("id"))).append("'>")
                .append("<img src='").append(imageUrl(p.getString("image"))).append("' width='120'/>")
                .append(esc(p.getString("title"))).append(" ￥").append(money(p.getDouble("price"))).append("</a></li>\n");
    }

    /**
     * The map page NearbyMapActivity and ProductMapActivity load; they call showSellerLocation
     * with [{lat, lng, title, url, ...}] and showMyLocation(lat, lng). A tapped product calls
     * Android.goToNearByDetailsFragment(url).
     */
    private static String routeMapPage() {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'/><title>地图</title></head><body>\n"
                + "<div id='me'></div><ul id='sellers'></ul>\n"
                + "<script>\n"
                + "var sellers = [];\n"
                + "function showSellerLocation(list) {\n"
                + "  sellers = list; var ul = document.getElementById('sellers'); ul.innerHTML = '';\n"
                + "  for (var i = 0; i < list.length; i++) {\n"
                + "    var li = document.createElement('li'); var p = list[i];\n"
                + "    li.textContent = p.title + ' (' + p.lat + ',' + p.lng + ')' + (p.price ? ' ￥' + p.price : '');\n"
                + "    li.onclick = (function (url) { return function () { if (window.Android) Android.goToNearByDetailsFragment(url); }; })(p.url);\n"
                + "    ul.appendChild(li);\n"
                + "  }\n"
                + "}\n"
                + "function showMyLocation(lat, lng) { document.getElementById('me').textContent = '我的位置 ' + lat + ',' + lng; }\n"
                + "</script>\n</body></html>\n";
    }

    static StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'/><title>")
                .append(esc(title)).append("</title></head><body>\n");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    // ---------------------------------------------------------------- images

    /** A small PNG of one solid colour taken from the name, made once and kept. */
    static synchronized byte[] image(String name) {
        byte[] png = images.get(name);
        if (png == null) {
            int h = name.hashCode();
            png = solidPng(96, 48, 0x40 + ((h >> 16) & 0x9f), 0x40 + ((h >> 8) & 0x9f), 0x40 + (h & 0x9f));
            images.put(name, png);
        }
        return png;
    }

    static byte[] solidPng(int w, int h, int r, int g, int b) {
        try {
            byte[] raw = new byte[h * (1 + w * 3)];
            for (int y = 0, i = 0; y < h; y++) {
                raw[i++] = 0;
                for (int x = 0; x < w; x++) {
                    raw[i++] = (byte) r;
                    raw[i++] = (byte) g;
                    raw[i++] = (byte) b;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
