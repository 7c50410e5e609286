// Stand-in for the app's backend, which can't be had here: its in-memory state (users, codes,
// sessions, numbers, credits, messages, pictures) and the rules of each call. Every public
// method is synchronized on this object.
package backend;

import common.utils.core.CreditCalculator;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BackendState {
    static final int FREE_CREDITS = 3;
    static final int NEW_NUMBER_COST = 10;
    static final int PAGE_SIZE = 20;
    static final Duration NUMBER_LIFETIME = Duration.ofDays(30);
    static final String MEDIA_URL = "https://api.messaging-host.example/media/";
    static final String SESSION_EXPIRED = "Your session has expired. Please sign in again.";

    private static final DateTimeFormatter UTC_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Map<String, String> CALLING_CODES = Map.of(
            "United States", "1", "Canada", "1", "Belgium", "32", "Finland", "358",
            "Poland", "48", "Spain", "34", "Sweden", "46", "United Kingdom", "44");

    static final class User {
        final String id;
        final String phone;
        int credits = FREE_CREDITS;
        boolean claimed;
        final List<String> numbers = new ArrayList<>();
        String lastNumber = "";
        String pushToken;
        final List<String> referralsSent = new ArrayList<>();

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    static final class Message {
        final String id;
        final User owner;
        final String myNumber;
        final String otherNumber;
        final String text;
        final boolean incoming;
        final String status;
        final Instant createdAt = Instant.now();
        final List<String> images;

        Message(String id, User owner, String myNumber, String otherNumber, String text,
                boolean incoming, String status, List<String> images) {
            this.id = id;
            this.owner = owner;
            this.myNumber = myNumber;
            this.otherNumber = otherNumber;
            this.text = text;
            this.incoming = incoming;
            this.status = status;
            this.images = images;
        }
    }

    record Media(String contentType, byte[] bytes) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> numberOwners = new HashMap<>();
    private final Map<String, Instant> numberExpiry = new HashMap<>();
    /** In sending order, which is also the order of conversations and pages. */
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<String[]> referralConversions = new ArrayList<>();
    private int nextUserId = 1;
    private int nextMessageId = 1;

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /**
     * A phone number's digits. US and Canadian numbers are given out without their calling code,
     * so 1 + 10 digits is the 10-digit number, unless that 11-digit number was given out itself.
     */
    private String number(String s) {
        String d = digits(s);
        return numberOwners.containsKey(d) || !d.matches("1[0-9]{10}") ? d : d.substring(1);
    }

    // ---- sign-up and sessions

    /** Issues a new code for the typed number and "sends" it by printing it to stdout. */
    synchronized Map<String, Object> signup(String typedNumber, String method) {
        String phone = digits(typedNumber);
        if (phone.length() != 10 && phone.length() != 11) {
            return Json.error("Please enter a valid 10 or 11 digit phone number.");
        }
        String code = randomDigits(4 + random.nextInt(3));
        codes.put(phone, code);
        String how = "phone".equals(method) ? "Call to" : "SMS to";
        System.out.println(how + " " + phone + ": verification code " + code);
        System.out.flush();
        return Json.obj("status", "ok", "free_credits", FREE_CREDITS,
                "signup", !usersByPhone.containsKey(phone));
    }

    synchronized String pendingCode(String phoneDigits) {
        return codes.get(digits(phoneDigits));
    }

    synchronized Map<String, Object> verify(String typedNumber, String code) {
        String phone = digits(typedNumber);
        String expected = codes.get(phone);
        if (expected == null || !expected.equals(code.trim())) {
            return Json.error("The code you entered is incorrect.");
        }
        codes.remove(phone);
        User user = usersByPhone.computeIfAbsent(phone, p -> new User("u" + nextUserId++, p));
        String session = randomHex(32);
        sessions.put(session, user);
        return Json.obj("status", "ok", "user_id", user.id, "session", session,
                "has_claimed", user.claimed);
    }

    synchronized User userForSession(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    // ---- numbers

    synchronized Map<String, Object> claim(User user, String country, String areaCode) {
        if (user.claimed) {
            return Json.error("You have already claimed your free number.");
        }
        Object number = newNumber(country, areaCode);
        if (number instanceof Map) return asReply(number);
        user.claimed = true;
        addNumber(user, (String) number);
        return Json.obj("status", "ok", "number", number);
    }

    synchronized Map<String, Object> buyNumber(User user, String country, String areaCode) {
        Object number = newNumber(country, areaCode);
        if (number instanceof Map) return asReply(number);
        if (user.credits < NEW_NUMBER_COST) {
            return Json.obj("status", "error", "show_buy", true, "message",
                    "A new number costs " + NEW_NUMBER_COST + " credits. Please buy more credits.");
        }
        user.credits -= NEW_NUMBER_COST;
        addNumber(user, (String) number);
        return Json.obj("status", "ok", "number", number);
    }

    /** Sets when a number expires (for tests); false when no one owns the number. */
    synchronized boolean setExpiry(String number, Instant expiry) {
        if (!numberExpiry.containsKey(number)) return false;
        numberExpiry.put(number, expiry);
        return true;
    }

    /** Sets a user's credits (for tests); false when no user has that phone. */
    synchronized boolean setCredits(String phone, int credits) {
        User user = usersByPhone.get(digits(phone));
        if (user != null) user.credits = credits;
        return user != null;
    }

    /** A fresh unique number as a String, or an error reply as a Map. */
    private Object newNumber(String country, String areaCode) {
        String callingCode = CALLING_CODES.get(country);
        if (callingCode == null) {
            return Json.error("Numbers are not available in " + (country.isEmpty() ? "that country" : country) + ".");
        }
        if (!areaCode.matches("[0-9]*")) {
            return Json.error("Please enter an area code of digits only.");
        }
        if (areaCode.length() > 5) {
            return Json.error("Please enter an area code of at most 5 digits.");
        }
        for (int tries = 0; tries < 1000; tries++) {
            String area = areaCode.isEmpty() ? String.valueOf(2 + random.nextInt(8)) + randomDigits(2) : areaCode;
            String number = ("1".equals(callingCode) ? "" : callingCode) + area + randomDigits(7);
            if (!numberOwners.containsKey(number)) return number;
        }
        return Json.error("No numbers are left in that area code. Please pick another one.");
    }

    private void addNumber(User user, String number) {
        numberOwners.put(number, user);
        numberExpiry.put(number, Instant.now().plus(NUMBER_LIFETIME));
        user.numbers.add(number);
        user.lastNumber = number;
    }

    private boolean expired(String number) {
        Instant expiry = numberExpiry.get(number);
        return expiry != null && !expiry.isAfter(Instant.now());
    }

    // ---- dashboard and conversations

    synchronized Map<String, Object> dashboard(User user) {
        List<String> expired = new ArrayList<>();
        for (String n : user.numbers) {
            if (expired(n)) expired.add(n);
        }
        List<Object> convos = user.lastNumber.isEmpty() ? List.of() : conversationRows(user, user.lastNumber);
        return Json.obj("status", "ok", "credits", user.credits, "has_claimed", user.claimed,
                "numbers", new ArrayList<>(user.numbers), "expired", expired,
                "last_number", user.lastNumber, "convos", convos);
    }

    synchronized Map<String, Object> conversations(User user, String myNumber) {
        String my = number(myNumber);
        if (!user.numbers.contains(my)) return notYourNumber();
        user.lastNumber = my;
        return Json.obj("status", "ok", "convos", conversationRows(user, my));
    }

    synchronized Map<String, Object> conversationPage(User user, String myNumber, String otherNumber, String pageParam) {
        String my = number(myNumber);
        String other = number(otherNumber);
        if (!user.numbers.contains(my)) return notYourNumber();
        int page;
        try {
            page = pageParam.isEmpty() ? 1 : Integer.parseInt(pageParam);
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) return Json.error("Invalid page number.");
        List<Message> thread = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.owner == user && m.myNumber.equals(my) && m.otherNumber.equals(other)) thread.add(m);
        }
        int totalPages = Math.max(1, (thread.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int end = thread.size() - (page - 1) * PAGE_SIZE;
        List<Object> rows = new ArrayList<>();
        for (int i = Math.max(0, end - PAGE_SIZE); i < end; i++) {
            rows.add(toJson(thread.get(i)));
        }
        return Json.obj("status", "ok", "page", page, "total_pages", totalPages, "convos", rows);
    }

    synchronized Map<String, Object> deleteConversation(User user, String myNumber, String otherNumber) {
        String my = number(myNumber);
        String other = number(otherNumber);
        if (!user.numbers.contains(my)) return notYourNumber();
        messages.values().removeIf(m -> m.owner == user && m.myNumber.equals(my) && m.otherNumber.equals(other));
        return Json.obj("status", "ok");
    }

    /** The latest message with each other party, newest conversation first. */
    private List<Object> conversationRows(User user, String my) {
        Map<String, Message> latest = new LinkedHashMap<>();
        for (Message m : messages.values()) {
            if (m.owner == user && m.myNumber.equals(my)) {
                latest.remove(m.otherNumber);
                latest.put(m.otherNumber, m);
            }
        }
        List<Message> newestFirst = new ArrayList<>(latest.values());
        Collections.reverse(newestFirst);
        List<Object> rows = new ArrayList<>();
        for (Message m : newestFirst) rows.add(toJson(m));
        return rows;
    }

    private static Map<String, Object> toJson(Message m) {
        Map<String, Object> row = Json.obj("id", m.id, "my_number", m.myNumber,
                "other_number", m.otherNumber, "text", m.text, "incoming", m.incoming,
                "status", m.status, "created_at", UTC_MILLIS.format(m.createdAt));
        if (!m.images.isEmpty()) row.put("images", new ArrayList<>(m.images));
        return row;
    }

    private static Map<String, Object> notYourNumber() {
        return Json.error("That number is not on your account.");
    }

    // ---- messages

    synchronized Map<String, Object> sendText(User user, String from, String to, String text) {
        if (text.isEmpty()) return Json.error("Please enter a message.");
        return send(user, from, to, text, CreditCalculator.countCredits(text), List.of());
    }

    synchronized Map<String, Object> sendPicture(User user, String from, String to, String contentType, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return Json.error("Please attach a picture.");
        String type = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
        Map<String, Object> check = sendCheck(user, from, to, 1);
        if (check != null) return check;
        String mediaId = randomHex(16);
        media.put(mediaId, new Media(type, bytes));
        return send(user, from, to, "", 1, List.of(MEDIA_URL + mediaId));
    }

    synchronized Media media(String id) {
        return media.get(id);
    }

    synchronized Map<String, Object> deleteMessage(User user, String id) {
        Message m = messages.get(id);
        if (m == null || m.owner != user) return Json.error("That message could not be found.");
        messages.remove(id);
        return Json.obj("status", "ok");
    }

    private Map<String, Object> sendCheck(User user, String fromParam, String toParam, int cost) {
        String from = number(fromParam);
        String to = number(toParam);
        if (!user.numbers.contains(from)) return notYourNumber();
        if (expired(from)) return Json.error("This number has expired. Please get a new number.");
        if (to.length() < 7 || to.length() > 15) return Json.error("Please enter a valid phone number.");
        if (user.credits < cost) {
            return Json.obj("status", "error", "buy_credits", true,
                    "message", "You don't have enough credits to send this message.");
        }
        return null;
    }

    private Map<String, Object> send(User user, String fromParam, String toParam, String text, int cost, List<String> images) {
        Map<String, Object> check = sendCheck(user, fromParam, toParam, cost);
        if (check != null) return check;
        String from = number(fromParam);
        String to = number(toParam);
        user.credits -= cost;
        user.lastNumber = from;
        Message out = new Message("m" + nextMessageId++, user, from, to, text, false, "pending", images);
        messages.put(out.id, out);
        User recipient = numberOwners.get(to);
        if (recipient != null && !expired(to)) {
            Message in = new Message("m" + nextMessageId++, recipient, to, from, text, true, "received", images);
            messages.put(in.id, in);
        }
        return Json.obj("status", "ok", "id", out.id);
    }

    // ---- push token, referrals

    synchronized Map<String, Object> setPushToken(User user, String token) {
        if (token.isEmpty()) return Json.error("Missing push token.");
        user.pushToken = token;
        return Json.obj("status", "ok");
    }

    synchronized Map<String, Object> referralsSent(User user, String sent) {
        for (String id : sent.split(",")) {
            if (!id.trim().isEmpty()) user.referralsSent.add(id.trim());
        }
        return Json.obj("status", "ok");
    }

    synchronized List<String> referralsSent(String phone) {
        User user = usersByPhone.get(digits(phone));
        return user == null ? List.of() : new ArrayList<>(user.referralsSent);
    }

    /** The referrals the user of this phone (digits) converted, each "referral_id user_id", for tests. */
    synchronized List<String> referralsConverted(String phone) {
        User user = usersByPhone.get(digits(phone));
        List<String> converted = new ArrayList<>();
        for (String[] c : referralConversions) {
            if (user != null && c[0].equals(user.id)) converted.add(c[1] + " " + c[2]);
        }
        return converted;
    }

    synchronized Map<String, Object> referralConverted(User user, String referralId, String referredUserId) {
        referralConversions.add(new String[] {user.id, referralId, referredUserId});
        return Json.obj("status", "ok");
    }

    // ---- helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asReply(Object map) {
        return (Map<String, Object>) map;
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }
}
