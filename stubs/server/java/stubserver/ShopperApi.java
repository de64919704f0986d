/*
 * Stand-in server for the app's API (stubs/server): the endpoints under /api/v2/ that the app's
 * clients (network.ShopperNetApi, NetApi.Auth/AuthSocial) call, with their state in memory. It
 * starts from seed.json; sign-ins, the cart, the profile, withdrawals and receipts change it.
 * SMS codes and e-mails are not sent anywhere: they are written to the log (stdout) and kept.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

import stubserver.Request.ApiError;

final class ShopperApi {

    /** Dates of the models' Date fields (Const.GSON_DATE_FORMAT). */
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss";
    /** The server's zone: Notification.created_at and purchased_at carry its offset. */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Moscow");
    private static final Set<String> PROVIDERS = new HashSet<>(Arrays.asList("facebook", "vkontakte", "odnoklassniki"));

    /** One account; {@code p} holds the profile fields as sent, plus city_id. */
    static final class User {
        final String id;
        final JsonObject p;
        String password;
        String state = "active";
        /** Promotion id to involvement {id, reward, state}, in the order added. */
        final LinkedHashMap<String, JsonObject> cart = new LinkedHashMap<>();
        /** Newest first. */
        final List<JsonObject> notifications = new ArrayList<>();
        /** The last code sent to the user's phone, and what it is for: "phone" or "billing". */
        String code;
        String codePurpose;

        User(String id, JsonObject p) {
            this.id = id;
            this.p = p;
        }

        String str(String key) {
            JsonElement e = p.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        boolean flag(String key) {
            JsonElement e = p.get(key);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        JsonObject account() {
            return p.getAsJsonObject("account");
        }

        double balance() {
            return account().get("available").getAsDouble();
        }

        void addToAccount(String key, double amount) {
            account().addProperty(key, account().get(key).getAsDouble() + amount);
        }
    }

    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** Codes of auth/sms by phone. */
    final Map<String, String> signInCodes = new HashMap<>();
    /** Receipt key (fn/i/fp) to the id of the user who sent it. */
    final Map<String, String> receipts = new HashMap<>();
    final List<String[]> sms = new ArrayList<>();
    final List<String[]> mails = new ArrayList<>();
    final List<JsonObject> devices = new ArrayList<>();
    final List<JsonObject> clickTrackings = new ArrayList<>();
    final List<String> bannerClicks = new ArrayList<>();
    final List<JsonObject> checks = new ArrayList<>();
    final List<JsonObject> cashOuts = new ArrayList<>();
    JsonObject status;
    JsonObject appInfo;
    private int lastId;

    ShopperApi(JsonObject seed) {
        this.seed = seed;
        status = seed.getAsJsonObject("status").deepCopy();
        appInfo = seed.getAsJsonObject("app_info").deepCopy();
        lastId = 2000;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            User u = new User(p.remove("id").getAsString(), p);
            u.password = p.remove("password").getAsString();
            u.state = p.remove("state").getAsString();
            for (JsonElement c : p.remove("cart").getAsJsonArray()) {
                JsonObject item = c.getAsJsonObject();
                u.cart.put(item.get("promotion_id").getAsString(),
                        involvement(item.get("state").getAsString(), item.get("reward").getAsDouble()));
            }
            for (JsonElement c : p.remove("checks").getAsJsonArray()) {
                receipts.put(parseQr(c.getAsString()).get("key"), u.id);
            }
            for (JsonElement n : p.remove("notifications").getAsJsonArray()) {
                u.notifications.add(n.getAsJsonObject());
            }
            users.put(u.id, u);
        }
    }

    void routes(StandInServer.Router r) {
        r.on("GET", "/api/v2/status", (q, m) -> status);
        r.on("GET", "/api/v2/mobile_app/info/android", (q, m) -> appInfo);
        r.on("GET", "/api/v2/cities", (q, m) -> wrap("cities", cities()));
        r.on("GET", "/api/v2/cities/closest", this::closestCity);
        r.on("GET", "/api/v2/sections", (q, m) -> wrap("sections", seed.get("sections")));
        r.on("GET", "/api/v2/banners", this::banners);
        r.on("GET", "/api/v2/banners/{id}/click", this::bannerClick);
        r.on("GET", "/api/v2/rules_docs", (q, m) -> wrap("rules_docs", seed.get("rules_docs")));
        r.on("GET", "/api/v2/faqs", (q, m) -> wrap("faqs", seed.get("faqs")));
        r.on("GET", "/api/v2/billing/rewards/invitation", (q, m) -> wrap("reward", seed.get("invitation_reward")));

        r.on("GET", "/api/v2/promotions", (q, m) -> wrap("promotions", promotions(q, auth(q, false), null)));
        r.on("GET", "/api/v2/promotions/{id}", this::promotion);
        r.on("GET", "/api/v2/sections/{id}/promotions",
                (q, m) -> wrap("promotions", promotions(q, auth(q, false), m.group(1))));
        r.on("GET", "/api/v2/cart/promotions", this::cart);
        r.on("DELETE", "/api/v2/cart/promotions/{id}", this::removeFromCart);
        r.on("PUT", "/api/v2/actions/{id}/perform", this::performAction);

        r.on("POST", "/api/v2/auth/sms", this::sendSignInCode);
        r.on("POST", "/api/v2/auth/sms/confirm", this::confirmSignInCode);
        r.on("POST", "/api/v2/auth", this::signInWithEmail);
        r.on("POST", "/api/v2/auth/social", this::signInWithSocial);
        r.on("GET", "/api/v2/profile", (q, m) -> wrap("profile", profile(auth(q, true))));
        r.on("PATCH", "/api/v2/profile", this::patchProfile);
        r.on("POST", "/api/v2/profile/send_phone_confirmation", (q, m) -> sendCode(auth(q, true), "phone"));
        r.on("POST", "/api/v2/profile/confirm_phone", this::confirmPhone);
        r.on("POST", "/api/v2/profile/email_confirmation", this::sendEmailConfirmation);
        r.on("POST", "/api/v2/profile/password_recovery", this::passwordRecovery);
        r.on("GET", "/api/v2/profile/notifications", this::notifications);

        r.on("GET", "/api/v2/request_types/{type}", this::requestTypes);
        r.on("POST", "/api/v2/profile/send_billing_request_token", (q, m) -> sendCode(auth(q, true), "billing"));
        r.on("POST", "/api/v2/requests/mobile_phone", (q, m) -> cashOut(q, "mobile_phone"));
        r.on("POST", "/api/v2/requests/vk_pay", (q, m) -> cashOut(q, "vk_pay"));

        r.on("POST", "/api/v2/checks/validation", this::validateCheck);
        r.on("POST", "/api/v2/checks", this::uploadCheck);
        r.on("POST", "/api/v2/click_trackings", this::trackClick);
        r.on("POST", "/api/v2/devices", (q, m) -> device(q, "register"));
        r.on("DELETE", "/api/v2/session", (q, m) -> device(q, "logout"));
    }

    // ---- auth ---------------------------------------------------------------------------------

    /**
     * The user of the X-Auth-Token header. An empty or missing token is anonymous (null, or 401
     * where a user is required); an unknown token is always 401.
     */
    User auth(Request q, boolean required) {
        String token = q.header("X-Auth-Token");
        if (token == null || token.isEmpty()) {
            if (required) {
                throw new ApiError(401, "unauthorized", "Войдите, чтобы продолжить");
            }
            return null;
        }
        String id = tokens.get(token);
        if (id == null) {
            throw new ApiError(401, "invalid_token", "Сессия истекла, войдите снова");
        }
        return active(users.get(id));
    }

    private static User active(User u) {
        if ("blocked".equals(u.state)) {
            throw new ApiError(403, "user_blocked", "Ваш аккаунт заблокирован");
        }
        if ("deleted".equals(u.state)) {
            throw new ApiError(403, "user_deleted", "Ваш аккаунт удалён");
        }
        return u;
    }

    String issueToken(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), u.id);
        return token.toString();
    }

    private JsonObject tokenAnswer(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("token", issueToken(active(u)));
        return o;
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    private void sendSms(String phone, String code) {
        sms.add(new String[]{phone, code});
        StandInServer.log("SMS to " + phone + ": " + code);
    }

    private void sendMail(String email, String text) {
        mails.add(new String[]{email, text});
        StandInServer.log("E-mail to " + email + ": " + text);
    }

    private JsonElement sendSignInCode(Request q, Matcher m) {
        String phone = phone(str(q.json(), "phone"), "phone");
        String code = newCode();
        signInCodes.put(phone, code);
        sendSms(phone, code);
        return new JsonObject();
    }

    private JsonElement confirmSignInCode(Request q, Matcher m) {
        JsonObject body = q.json();
        String phone = phone(str(body, "phone"), "phone");
        String code = signInCodes.get(phone);
        if (code == null || !code.equals(str(body, "code"))) {
            throw ApiError.invalid("code", "invalid", "Неверный код из SMS");
        }
        signInCodes.remove(phone);
        User u = findBy("phone", phone);
        if (u == null) {
            u = newUser();
            u.p.addProperty("phone", phone);
            String inviter = str(body, "invited_by_id");
            if (inviter != null && users.containsKey(inviter)) {
                JsonObject reward = seed.getAsJsonObject("invitation_reward");
                credit(users.get(inviter), Double.parseDouble(reward.get("amount").getAsString()),
                        "Бонус за приглашение друга");
            }
        }
        active(u);
        if (!u.flag("phone_confirmed")) {
            u.p.addProperty("phone_confirmed", true);
            u.p.addProperty("phone_confirmed_at", now(DATE));
        }
        return tokenAnswer(u);
    }

    private JsonElement signInWithEmail(Request q, Matcher m) {
        JsonObject body = q.json();
        String email = str(body, "email");
        User u = email == null ? null : findBy("email", email);
        if (u == null || u.password == null || !u.password.equals(str(body, "password"))) {
            throw new ApiError(401, "invalid_credentials", "Неверный e-mail или пароль");
        }
        return tokenAnswer(u);
    }

    private JsonElement signInWithSocial(Request q, Matcher m) {
        JsonElement identity = q.json().get("identity");
        JsonObject id = identity != null && identity.isJsonObject() ? identity.getAsJsonObject() : new JsonObject();
        String provider = str(id, "provider");
        String token = str(id, "token");
        if (provider == null || !PROVIDERS.contains(provider)) {
            throw ApiError.invalid("provider", "invalid", "Этот способ входа не поддерживается");
        }
        if (token == null || token.isEmpty()) {
            throw ApiError.invalid("token", "blank", "Не удалось войти через соцсеть");
        }
        // the stand-in has no provider to ask: the access token itself names the social account
        for (User u : users.values()) {
            for (JsonElement e : u.p.getAsJsonArray("identities")) {
                JsonObject known = e.getAsJsonObject();
                if (provider.equals(str(known, "provider")) && token.equals(str(known, "uid"))) {
                    return tokenAnswer(u);
                }
            }
        }
        User u = newUser();
        JsonObject known = new JsonObject();
        known.addProperty("id", String.valueOf(++lastId));
        known.addProperty("uid", token);
        known.addProperty("provider", provider);
        u.p.getAsJsonArray("identities").add(known);
        return tokenAnswer(u);
    }

    private User newUser() {
        JsonObject p = new JsonObject();
        p.addProperty("confirmed", false);
        p.addProperty("phone_confirmed", false);
        p.addProperty("newbie", true);
        p.addProperty("byOffer", false);
        p.addProperty("gillette_gamer", false);
        p.addProperty("gillette_student", false);
        p.addProperty("minimum_cash_out", 100);
        p.addProperty("minimum_certificate", 500);
        p.add("identities", new JsonArray());
        JsonObject account = new JsonObject();
        for (String key : new String[]{"available", "pending_debits_sum", "approved_debits_sum", "pending_credits_sum"}) {
            account.addProperty(key, 0.0);
        }
        p.add("account", account);
        User u = new User(String.valueOf(++lastId), p);
        p.addProperty("invitation_token", "u" + u.id);
        users.put(u.id, u);
        return u;
    }

    User findBy(String key, String value) {
        for (User u : users.values()) {
            if (value.equalsIgnoreCase(String.valueOf(u.str(key)))) {
                return u;
            }
        }
        return null;
    }

    // ---- profile ------------------------------------------------------------------------------

    JsonObject profile(User u) {
        JsonObject o = u.p.deepCopy();
        o.addProperty("id", u.id);
        JsonObject city = city(str(o, "city_id"));
        o.remove("city_id");
        if (city != null) {
            o.add("city", city);
        }
        o.addProperty("password_present", u.password != null);
        o.addProperty("referral_link", "https://service.example/?ref_id=" + u.id);
        boolean registered = u.str("first_name") != null && u.str("last_name") != null
                && (u.str("email") != null || u.str("unconfirmed_email") != null);
        o.addProperty("user_type", registered ? "registered" : "temporary");
        return o;
    }

    private JsonElement patchProfile(Request q, Matcher m) {
        User u = auth(q, true);
        JsonElement wrapped = q.json().get("user");
        if (wrapped == null || !wrapped.isJsonObject()) {
            throw ApiError.invalid("user", "blank", "Нет данных профиля");
        }
        JsonObject in = wrapped.getAsJsonObject();
        JsonObject set = new JsonObject();
        for (String key : new String[]{"first_name", "last_name"}) {
            if (str(in, key) != null) {
                set.addProperty(key, str(in, key).trim());
            }
        }
        String email = str(in, "email");
        if (email != null) {
            email = email.trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw ApiError.invalid("email", "invalid", "Неверный формат e-mail");
            }
            User other = findBy("email", email);
            if (other == null) {
                other = findBy("unconfirmed_email", email);
            }
            if (other != null && other != u) {
                throw ApiError.invalid("email", "taken", "Этот e-mail уже используется");
            }
        }
        String phone = str(in, "phone") == null ? null : phone(str(in, "phone"), "phone");
        if (phone != null && findBy("phone", phone) != null && findBy("phone", phone) != u) {
            throw ApiError.invalid("phone", "taken", "Этот номер уже используется");
        }
        String gender = str(in, "gender");
        if (gender != null && !gender.equals("male") && !gender.equals("female")) {
            throw ApiError.invalid("gender", "invalid", "Неверно указан пол");
        }
        if (gender != null) {
            set.addProperty("gender", gender);
        }
        if (str(in, "date_of_birth") != null) {
            set.addProperty("date_of_birth", date(str(in, "date_of_birth")));
        }
        String cityId = str(in, "city_id");
        if (cityId != null && city(cityId) == null) {
            throw ApiError.invalid("city_id", "invalid", "Город не найден");
        }
        if (cityId != null) {
            set.addProperty("city_id", cityId);
        }
        // every field checked: now apply them
        set.entrySet().forEach(e -> u.p.add(e.getKey(), e.getValue()));
        if (email != null && email.equalsIgnoreCase(String.valueOf(u.str("email")))) {
            u.p.remove("unconfirmed_email");
        } else if (email != null) {
            u.p.addProperty("unconfirmed_email", email);
            sendMail(email, "Подтвердите адрес e-mail");
        }
        if (phone != null && !phone.equals(u.str("phone"))) {
            u.p.addProperty("phone", phone);
            u.p.addProperty("phone_confirmed", false);
            u.p.remove("phone_confirmed_at");
        }
        return wrap("profile", profile(u));
    }

    private JsonElement sendCode(User u, String purpose) {
        if (u.str("phone") == null) {
            throw ApiError.invalid("phone", "blank", "Укажите номер телефона в профиле");
        }
        u.code = newCode();
        u.codePurpose = purpose;
        sendSms(u.str("phone"), u.code);
        return new JsonObject();
    }

    private JsonElement confirmPhone(Request q, Matcher m) {
        User u = auth(q, true);
        // the app confirms the phone with the code of a cash-out as well, then uses that code again;
        // after a profile edit it takes the phone's code on to the cash-out it was sent for
        if (u.code == null || !u.code.equals(str(q.json(), "token"))) {
            throw ApiError.invalid("token", "invalid", "Неверный код подтверждения");
        }
        u.codePurpose = "billing";
        u.p.addProperty("phone_confirmed", true);
        u.p.addProperty("phone_confirmed_at", now(DATE));
        return new JsonObject();
    }

    private JsonElement sendEmailConfirmation(Request q, Matcher m) {
        User u = auth(q, true);
        String email = u.str("unconfirmed_email") != null ? u.str("unconfirmed_email")
                : u.flag("confirmed") ? null : u.str("email");
        if (email == null) {
            throw ApiError.invalid("email", "already_confirmed", "Нет e-mail для подтверждения");
        }
        sendMail(email, "Подтвердите адрес e-mail");
        return new JsonObject();
    }

    private JsonElement passwordRecovery(Request q, Matcher m) {
        JsonElement inner = q.json().get("password_recovery");
        String email = inner != null && inner.isJsonObject() ? str(inner.getAsJsonObject(), "email") : null;
        User u = email == null ? null : findBy("email", email.trim());
        if (u == null) {
            throw ApiError.invalid("email", "not_found", "Пользователь с таким e-mail не найден");
        }
        sendMail(u.str("email"), "Ссылка для восстановления пароля");
        return new JsonObject();
    }

    private JsonElement notifications(Request q, Matcher m) {
        User u = auth(q, true);
        JsonArray list = new JsonArray();
        page(q, u.notifications, 10).forEach(list::add);
        return wrap("notifications", list);
    }

    private void notify(User u, String type, String title, JsonObject description) {
        JsonObject n = new JsonObject();
        n.addProperty("id", String.valueOf(++lastId));
        n.addProperty("title", title);
        n.addProperty("type", type);
        n.addProperty("created_at", now(DATE + "Z"));
        n.add("description", description);
        u.notifications.add(0, n);
    }

    private void credit(User u, double amount, String text) {
        u.addToAccount("available", amount);
        u.addToAccount("approved_debits_sum", amount);
        JsonObject d = new JsonObject();
        d.addProperty("text", text);
        d.addProperty("amount", String.valueOf(Math.round(amount)));
        notify(u, "credits_deposited", "Начисление", d);
    }

    // ---- catalogue ----------------------------------------------------------------------------

    private JsonArray cities() {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            list.add(city(e.getAsJsonObject().get("id").getAsString()));
        }
        return list;
    }

    private JsonObject city(String id) {
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equals(id)) {
                JsonObject o = new JsonObject();
                o.add("id", c.get("id"));
                o.add("title", c.get("title"));
                return o;
            }
        }
        return null;
    }

    private JsonElement closestCity(Request q, Matcher m) {
        double lat;
        double lng;
        try {
            lat = Math.toRadians(Double.parseDouble(q.query.get("latitude")));
            lng = Math.toRadians(Double.parseDouble(q.query.get("longitude")));
        } catch (RuntimeException e) {
            throw ApiError.invalid("latitude", "invalid", "Неверные координаты");
        }
        JsonObject best = null;
        double bestAngle = Double.MAX_VALUE;
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            double cLat = Math.toRadians(c.get("latitude").getAsDouble());
            double cLng = Math.toRadians(c.get("longitude").getAsDouble());
            // central angle (haversine) between the two points
            double h = Math.pow(Math.sin((cLat - lat) / 2), 2)
                    + Math.cos(lat) * Math.cos(cLat) * Math.pow(Math.sin((cLng - lng) / 2), 2);
            double angle = 2 * Math.asin(Math.min(1, Math.sqrt(h)));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = c;
            }
        }
        return wrap("city", city(best.get("id").getAsString()));
    }

    private JsonElement banners(Request q, Matcher m) {
        String placing = q.query.get("placing");
        int limit = number(q.query.get("limit"), Integer.MAX_VALUE);
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if ((placing != null && !placing.equals(str(b, "placing"))) || list.size() >= limit) {
                continue;
            }
            b.remove("placing");
            list.add(b);
        }
        return wrap("banners", list);
    }

    private JsonElement bannerClick(Request q, Matcher m) {
        if (lookup("banners", array(m.group(1)), "id").size() == 0) {
            throw ApiError.notFound("Баннер не найден");
        }
        bannerClicks.add(m.group(1));
        return new JsonObject();
    }

    JsonObject findPromotion(String id) {
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject render(JsonObject seedPromotion, User u) {
        JsonObject o = seedPromotion.deepCopy();
        for (String key : new String[]{"city_ids", "only_for_newbie"}) {
            o.remove(key);
        }
        o.add("retailers", lookup("retailers", o.remove("retailer_ids").getAsJsonArray(), "id", "title", "image_url"));
        o.add("sections", lookup("sections", o.remove("section_ids").getAsJsonArray(), "id", "title"));
        JsonObject involvement = u == null ? null : u.cart.get(str(o, "id"));
        if (involvement != null) {
            o.add("involvement", involvement.deepCopy());
            for (JsonElement a : o.getAsJsonArray("actions")) {
                if ("add".equals(str(a.getAsJsonObject(), "type"))) {
                    a.getAsJsonObject().addProperty("achieved", true);
                }
            }
        }
        return o;
    }

    private JsonArray lookup(String table, JsonArray ids, String... keys) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            for (JsonElement e : seed.getAsJsonArray(table)) {
                if (e.getAsJsonObject().get("id").equals(id)) {
                    JsonObject o = new JsonObject();
                    for (String key : keys) {
                        o.add(key, e.getAsJsonObject().get(key));
                    }
                    list.add(o);
                }
            }
        }
        return list;
    }

    private JsonArray promotions(Request q, User u, String sectionId) {
        if (sectionId != null && lookup("sections", array(sectionId), "id").size() == 0) {
            throw ApiError.notFound("Раздел не найден");
        }
        List<JsonObject> found = new ArrayList<>();
        String ids = q.query.get("ids");
        if (ids != null) {
            for (String id : ids.split(",")) {
                JsonObject p = findPromotion(id.trim());
                if (p != null) {
                    found.add(p);
                }
            }
        } else {
            String cityId = q.query.get("city_id");
            String text = q.query.get("query") == null ? null : q.query.get("query").trim().toLowerCase(Locale.ROOT);
            for (JsonElement e : seed.getAsJsonArray("promotions")) {
                JsonObject p = e.getAsJsonObject();
                StringBuilder words = new StringBuilder(str(p, "title") + " " + str(p, "description"));
                lookup("retailers", p.getAsJsonArray("retailer_ids"), "title")
                        .forEach(r -> words.append(' ').append(str(r.getAsJsonObject(), "title")));
                boolean match = !"expired".equals(str(p, "state"))
                        && (cityId == null || p.getAsJsonArray("city_ids").size() == 0
                            || p.getAsJsonArray("city_ids").contains(new JsonPrimitive(cityId)))
                        && (sectionId == null || p.getAsJsonArray("section_ids").contains(new JsonPrimitive(sectionId)))
                        && (text == null || words.toString().toLowerCase(Locale.ROOT).contains(text));
                if (match) {
                    found.add(p);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : page(q, found, Integer.MAX_VALUE)) {
            list.add(render(p, u));
        }
        return list;
    }

    private JsonElement promotion(Request q, Matcher m) {
        User u = auth(q, false);
        JsonObject p = findPromotion(m.group(1));
        if (p == null) {
            throw ApiError.notFound("Акция не найдена");
        }
        return wrap("promotion", render(p, u));
    }

    // ---- cart ---------------------------------------------------------------------------------

    private JsonElement cart(Request q, Matcher m) {
        User u = auth(q, true);
        List<String> ids = new ArrayList<>(u.cart.keySet());
        Collections.reverse(ids);
        JsonArray list = new JsonArray();
        for (String id : ids) {
            list.add(render(findPromotion(id), u));
        }
        return wrap("promotions", list);
    }

    private JsonElement removeFromCart(Request q, Matcher m) {
        User u = auth(q, true);
        if (u.cart.remove(m.group(1)) == null) {
            throw ApiError.notFound("Этой акции нет в избранном");
        }
        return new JsonObject();
    }

    private JsonElement performAction(Request q, Matcher m) {
        User u = auth(q, true);
        JsonObject promotion = null;
        JsonObject action = null;
        for (JsonElement e : seed.getAsJsonArray("promotions")) {
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("actions")) {
                if (str(a.getAsJsonObject(), "id").equals(m.group(1))) {
                    promotion = e.getAsJsonObject();
                    action = a.getAsJsonObject();
                }
            }
        }
        if (action == null) {
            throw ApiError.notFound("Действие не найдено");
        }
        if (!"active".equals(str(promotion, "state"))) {
            throw ApiError.invalid("promotion", str(promotion, "state"), "Акция больше не действует");
        }
        if (promotion.has("only_for_newbie") && !u.flag("newbie")) {
            throw ApiError.invalid("promotion", "only_for_newbie", "Акция доступна только новым пользователям");
        }
        if (!"add".equals(str(action, "type"))) {
            throw ApiError.invalid("action", "unsupported", "Это действие выполняется по-другому");
        }
        JsonObject involvement = u.cart.get(str(promotion, "id"));
        if (involvement == null) {
            u.cart.put(str(promotion, "id"), involvement("active", 0.0));
        } else if ("cancelled".equals(str(involvement, "state"))) {
            involvement.addProperty("state", "active");
        }
        return new JsonObject();
    }

    private JsonObject involvement(String state, double reward) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ++lastId);
        o.addProperty("reward", reward);
        o.addProperty("state", state);
        return o;
    }

    // ---- cash-out -----------------------------------------------------------------------------

    private JsonElement requestTypes(Request q, Matcher m) {
        auth(q, true);
        if (!"cash".equals(m.group(1))) {
            throw ApiError.notFound("Нет такого типа выплат");
        }
        return wrap("request_types", seed.get("request_types"));
    }

    private JsonElement cashOut(Request q, String type) {
        User u = auth(q, true);
        JsonElement wrapped = q.json().get("request");
        JsonObject in = wrapped != null && wrapped.isJsonObject() ? wrapped.getAsJsonObject() : new JsonObject();
        JsonObject requestType = null;
        for (JsonElement e : seed.getAsJsonArray("request_types")) {
            if (type.equals(str(e.getAsJsonObject(), "type"))) {
                requestType = e.getAsJsonObject();
            }
        }
        if (!u.flag("phone_confirmed")) {
            throw ApiError.invalid("phone", "not_confirmed", "Подтвердите номер телефона");
        }
        if (u.code == null || !"billing".equals(u.codePurpose) || !u.code.equals(str(in, "token"))) {
            throw ApiError.invalid("token", "invalid", "Неверный код подтверждения");
        }
        int amount = number(str(in, "amount"), 0);
        int minimum = Math.max(u.p.get("minimum_cash_out").getAsInt(), requestType.get("minimum_amount").getAsInt());
        if (amount < minimum) {
            throw ApiError.invalid("amount", "less_than_minimum", "Минимальная сумма вывода " + minimum + " ₽");
        }
        if (amount > u.balance()) {
            throw ApiError.invalid("amount", "greater_than_balance", "Недостаточно средств на балансе");
        }
        String requisites = str(in, "requisites") == null ? "" : str(in, "requisites");
        if (!requisites.matches(requestType.getAsJsonObject("validation").get("regexp").getAsString())) {
            throw ApiError.invalid("requisites", "invalid", "Неверные реквизиты");
        }
        u.code = null;
        u.addToAccount("available", -amount);
        u.addToAccount("pending_credits_sum", amount);
        double commission = requestType.get("commission").getAsDouble();
        JsonObject record = new JsonObject();
        record.addProperty("id", String.valueOf(++lastId));
        record.addProperty("user_id", u.id);
        record.addProperty("type", type);
        record.addProperty("amount", amount);
        record.addProperty("requisites", requisites);
        record.addProperty("commission", commission);
        record.addProperty("payout", Math.round(amount * (100 - commission)) / 100.0);
        cashOuts.add(record);
        JsonObject d = new JsonObject();
        d.addProperty("text", type.equals("vk_pay") ? "Перевод в VK Pay, id " + requisites
                : "Пополнение телефона +" + requisites.replaceFirst("^\\+", ""));
        d.addProperty("amount", String.valueOf(amount));
        notify(u, "credits_withdrawed", "Вывод средств", d);
        q.status = 201;
        return wrap("profile", profile(u));
    }

    // ---- receipts -----------------------------------------------------------------------------

    /**
     * Reads a receipt's QR text, e.g. t=20240405T1830&s=450.00&fn=9289000100012345&i=1201&fp=2875345103&n=1.
     * The result holds the fields, "purchased_at" and the receipt's "key".
     */
    static Map<String, String> parseQr(String qr) {
        Map<String, String> f = Request.decodePairs(qr == null ? "" : qr.trim());
        ApiError invalid = ApiError.invalid("qr_string", "invalid", "Неверные данные чека");
        String t = f.getOrDefault("t", "");
        if (!t.matches("\\d{8}T\\d{4}(\\d{2})?") || !f.getOrDefault("s", "").matches("\\d+(\\.\\d{1,2})?")
                || !f.getOrDefault("fn", "").matches("\\d{1,16}") || !f.getOrDefault("i", "").matches("\\d{1,10}")
                || !f.getOrDefault("fp", "").matches("\\d{1,10}") || Double.parseDouble(f.get("s")) <= 0) {
            throw invalid;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat(t.length() == 13 ? "yyyyMMdd'T'HHmm" : "yyyyMMdd'T'HHmmss");
            in.setLenient(false);
            in.setTimeZone(ZONE);
            Date when = in.parse(t);
            if (when.getTime() > System.currentTimeMillis() + 24 * 3600_000L) {
                throw invalid;
            }
            f.put("purchased_at", format(when, DATE + "Z"));
        } catch (ParseException e) {
            throw invalid;
        }
        f.put("key", f.get("fn") + "/" + Long.parseLong(f.get("i")) + "/" + Long.parseLong(f.get("fp")));
        return f;
    }

    private Map<String, String> newReceipt(String qr) {
        Map<String, String> f = parseQr(qr);
        if (receipts.containsKey(f.get("key"))) {
            throw ApiError.invalid("qr_string", "taken", "Этот чек уже был загружен");
        }
        return f;
    }

    private JsonElement validateCheck(Request q, Matcher m) {
        auth(q, false);
        String qr = q.form().get("qr_string");
        newReceipt(qr);
        JsonObject o = new JsonObject();
        o.addProperty("qr_string", qr);
        return o;
    }

    private JsonElement uploadCheck(Request q, Matcher m) {
        User u = auth(q, true);
        Map<String, String> form = q.form();
        Map<String, String> receipt = newReceipt(form.get("qr_string"));
        receipts.put(receipt.get("key"), u.id);
        int checkId = ++lastId;
        double sum = Double.parseDouble(receipt.get("s"));
        JsonObject record = new JsonObject();
        record.addProperty("check_id", checkId);
        record.addProperty("user_id", u.id);
        form.forEach(record::addProperty);
        checks.add(record);

        // the receipt counts for every promotion the user has in the cart
        JsonArray promotions = new JsonArray();
        double total = 0;
        for (Map.Entry<String, JsonObject> entry : u.cart.entrySet()) {
            JsonObject p = findPromotion(entry.getKey());
            if (!"active".equals(str(entry.getValue(), "state")) || !"active".equals(str(p, "state"))) {
                continue;
            }
            double max = p.get("maximum_reward").getAsDouble();
            int percent = p.get("percentage_of_price").getAsInt();
            double reward = percent > 0 ? Math.min(max, Math.round(sum * percent) / 100.0) : max;
            JsonObject row = new JsonObject();
            row.addProperty("title", str(p, "title"));
            row.addProperty("perform_amount", 1);
            row.addProperty("reward", reward);
            if (p.get("with_codes").getAsBoolean()) {
                JsonObject codes = new JsonObject();
                codes.addProperty("promo_codes_reward_text", str(p, "promo_codes_reward_text"));
                codes.addProperty("title", str(p, "title"));
                codes.addProperty("link", str(p, "share_page_url"));
                JsonArray values = new JsonArray();
                values.add("PROMO-" + Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase(Locale.ROOT));
                codes.add("values", values);
                codes.addProperty("description", "Введите промокод при оформлении заказа");
                row.add("promocodes", codes);
            }
            promotions.add(row);
            entry.getValue().addProperty("reward", entry.getValue().get("reward").getAsDouble() + reward);
            total += reward;
        }
        JsonObject d = new JsonObject();
        d.addProperty("total", String.valueOf(Math.round(total)));
        d.addProperty("items_total", sum);
        d.addProperty("check_id", checkId);
        d.addProperty("shop_title", "");
        d.addProperty("purchased_at", receipt.get("purchased_at"));
        d.add("items", new JsonArray());
        d.add("promotions", promotions);
        if (promotions.size() == 0) {
            d.addProperty("text", "В чеке нет товаров из ваших акций");
            notify(u, "check_rejected_no_promotions_found", "Чек отклонён", d);
        } else {
            d.addProperty("text", total > 0 ? "Начислен кешбэк " + Math.round(total) + " ₽" : "Получены промокоды");
            notify(u, "check_processed", "Чек обработан", d);
            u.addToAccount("available", total);
            u.addToAccount("approved_debits_sum", total);
            u.p.addProperty("newbie", false);
        }
        q.status = 201;
        return wrap("profile", profile(u));
    }

    // ---- tracking and devices -----------------------------------------------------------------

    private JsonElement trackClick(Request q, Matcher m) {
        User u = auth(q, false);
        JsonElement click = q.json().get("click");
        if (click == null || !click.isJsonObject()) {
            throw new ApiError(422, "invalid_request_data", "Нет данных перехода");
        }
        String promotionId = str(click.getAsJsonObject(), "promotion_id");
        String bannerId = str(click.getAsJsonObject(), "banner_id");
        boolean bannerKnown = bannerId != null && lookup("banners", array(bannerId), "id").size() > 0;
        if ((promotionId == null && bannerId == null) || (promotionId != null && findPromotion(promotionId) == null)
                || (bannerId != null && !bannerKnown)) {
            throw new ApiError(422, "invalid_request_data", "Ссылка устарела");
        }
        JsonObject record = click.getAsJsonObject().deepCopy();
        record.addProperty("user_id", u == null ? null : u.id);
        clickTrackings.add(record);
        q.status = 201;
        return new JsonObject();
    }

    private JsonElement device(Request q, String action) {
        User u = auth(q, true);
        JsonObject body = q.json();
        if (str(body, "device_id") == null || str(body, "device_id").isEmpty()) {
            throw ApiError.invalid("device_id", "blank", "Нет идентификатора устройства");
        }
        JsonObject record = body.deepCopy();
        record.addProperty("action", action);
        record.addProperty("user_id", u.id);
        devices.add(record);
        if (action.equals("logout")) {
            tokens.remove(q.header("X-Auth-Token"));
        }
        return new JsonObject();
    }

    // ---- helpers ------------------------------------------------------------------------------

    static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The slice of page/per_page (from 1); without page the whole list. */
    private static <T> List<T> page(Request q, List<T> all, int defaultPerPage) {
        int perPage = Math.max(1, number(q.query.get("per_page"), defaultPerPage));
        int page = Math.max(1, number(q.query.get("page"), 1));
        long from = (long) (page - 1) * perPage;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + perPage));
    }

    /** 11 digits starting with 7, from any spelling of the number. */
    private static String phone(String text, String field) {
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        if (!digits.matches("7\\d{10}")) {
            throw ApiError.invalid(field, "invalid", "Неверный номер телефона");
        }
        return digits;
    }

    /** A date as the app sends it (its Gson date format), in DATE. */
    private static String date(String text) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(DATE, Locale.US);
            in.setTimeZone(ZONE);
            return format(in.parse(text), DATE);
        } catch (ParseException e) {
            throw ApiError.invalid("date_of_birth", "invalid", "Неверная дата рождения");
        }
    }

    private static String now(String pattern) {
        return format(new Date(), pattern);
    }

    private static String format(Date date, String pattern) {
        SimpleDateFormat out = new SimpleDateFormat(pattern, Locale.US);
        out.setTimeZone(ZONE);
        return out.format(date);
    }
}
