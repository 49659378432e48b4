// Stands in for the company server's data: users, companies, sessions, devices, rooms, pushes and uploads, held in memory.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's whole state. Every method is synchronized on this object; long polls wait on it.
 */
public class State {

    public static final int STATUS_WAIT = 1;
    public static final int STATUS_JOINING = 2;
    public static final int STATUS_JOINED = 3;
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_DENY = 99;
    public static final int MAX_MEMBERS = 10;

    public static class User {
        public final String email, password, userId, name;
        public int maxDevices;
        /** Serial numbers of the devices logged in, in login order. */
        public final Set<String> devices = new LinkedHashSet<>();
        User(JsonObject o) {
            email = o.get("email").getAsString();
            password = o.get("password").getAsString();
            userId = o.get("userId").getAsString();
            name = o.get("name").getAsString();
            maxDevices = o.has("maxDevices") ? o.get("maxDevices").getAsInt() : 1;
        }
    }

    public static class Group {
        public final String id, name;
        Group(JsonObject o) { id = o.get("id").getAsString(); name = o.get("name").getAsString(); }
    }

    public static class Operator {
        public final int operatorId;
        public final String name, email, remoteSupportStatus;
        public final List<String> groups = new ArrayList<>();
        Operator(JsonObject o) {
            operatorId = o.get("operatorId").getAsInt();
            name = o.get("name").getAsString();
            email = o.get("email") == null || o.get("email").isJsonNull() ? null : o.get("email").getAsString();
            remoteSupportStatus = o.has("remoteSupportStatus") ? o.get("remoteSupportStatus").getAsString() : "1";
            for (JsonElement g : o.getAsJsonArray("groups")) groups.add(g.getAsString());
        }
    }

    public static class Favorite {
        public final int id;
        public final String name, groupId;
        public final List<Integer> operatorIds = new ArrayList<>();
        Favorite(JsonObject o) {
            id = o.get("id").getAsInt();
            name = o.get("name").getAsString();
            groupId = o.get("groupId").getAsString();
            for (JsonElement e : o.getAsJsonArray("operatorIds")) operatorIds.add(e.getAsInt());
        }
    }

    public static class Tag {
        public final long id, parentId;
        public final int depth, sortId;
        public final String name;
        public final boolean usable;
        Tag(JsonObject o) {
            id = o.get("id").getAsLong();
            parentId = o.get("parentId").getAsLong();
            depth = o.get("depth").getAsInt();
            name = o.get("name").getAsString();
            sortId = o.get("sortId").getAsInt();
            usable = !o.has("isUsable") || o.get("isUsable").getAsBoolean();
        }
    }

    public static class Company {
        public final String id, code, name;
        public long storageBytes;
        public boolean licenseEnabled;
        public final List<Group> groups = new ArrayList<>();
        public final List<Operator> operators = new ArrayList<>();
        public final List<Favorite> favorites = new ArrayList<>();
        public int tagVersion, tagMaxDepth;
        public boolean tagUsable;
        public final List<Tag> tags = new ArrayList<>();
        Company(JsonObject o) {
            id = o.get("id").getAsString();
            code = o.get("code").getAsString();
            name = o.get("name").getAsString();
            storageBytes = o.get("storageBytes").getAsLong();
            licenseEnabled = o.get("licenseEnabled").getAsBoolean();
            for (JsonElement e : o.getAsJsonArray("groups")) groups.add(new Group(e.getAsJsonObject()));
            for (JsonElement e : o.getAsJsonArray("operators")) operators.add(new Operator(e.getAsJsonObject()));
            for (JsonElement e : o.getAsJsonArray("favorites")) favorites.add(new Favorite(e.getAsJsonObject()));
            JsonObject ts = o.getAsJsonObject("tagSetting");
            tagVersion = ts.get("version").getAsInt();
            tagMaxDepth = ts.get("maxDepth").getAsInt();
            tagUsable = ts.get("isUsable").getAsBoolean();
            for (JsonElement e : o.getAsJsonArray("tags")) tags.add(new Tag(e.getAsJsonObject()));
        }
        public Operator operator(int operatorId) {
            for (Operator op : operators) if (op.operatorId == operatorId) return op;
            return null;
        }
        public Operator operatorOf(String email) {
            for (Operator op : operators) if (email.equals(op.email)) return op;
            return null;
        }
        public Group group(String groupId) {
            for (Group g : groups) if (g.id.equals(groupId)) return g;
            return null;
        }
    }

    /** An API key: one user, one company, one device. */
    public static class Session {
        public final String token, email, companyCode, serial;
        /** expired: 1001; revoked (logged out): 1000; removed (device removed): 3010. */
        public boolean expired, revoked, removed;
        Session(String token, String email, String companyCode, String serial) {
            this.token = token; this.email = email; this.companyCode = companyCode; this.serial = serial;
        }
    }

    public static class Member {
        public final String participantId;
        public final int operatorId, index;
        public final String name, groupName, memberType;
        public String deviceType;
        public int status;
        Member(String participantId, Operator op, String groupName, int index, String memberType, String deviceType) {
            this.participantId = participantId; this.operatorId = op.operatorId; this.name = op.name;
            this.groupName = groupName; this.index = index; this.memberType = memberType;
            this.deviceType = deviceType; this.status = STATUS_WAIT;
        }
    }

    public static class Room {
        public final int appRoomId;
        public final String roomId, companyCode, favoriteName;
        public final int creatorOperatorId;
        public final List<Member> members = new ArrayList<>();
        public boolean everJoined, closed;
        Room(int appRoomId, String roomId, String companyCode, String favoriteName, int creatorOperatorId) {
            this.appRoomId = appRoomId; this.roomId = roomId; this.companyCode = companyCode;
            this.favoriteName = favoriteName; this.creatorOperatorId = creatorOperatorId;
        }
        public Member member(int operatorId) {
            for (Member m : members) if (m.operatorId == operatorId) return m;
            return null;
        }
    }

    /** A registered device token; pushes for its operator go to it. */
    public static class Registration {
        public final String deviceToken, subscriptionId;
        public String companyCode, email, serial;
        public int operatorId;
        public boolean bizPush;
        Registration(String deviceToken, String subscriptionId) {
            this.deviceToken = deviceToken; this.subscriptionId = subscriptionId;
        }
    }

    public static class Push {
        public final String deviceToken;
        public final int operatorId;
        public final boolean bizPush;
        public final JsonObject data;
        public final long time;
        public boolean delivered;
        Push(String deviceToken, int operatorId, boolean bizPush, JsonObject data, long time) {
            this.deviceToken = deviceToken; this.operatorId = operatorId; this.bizPush = bizPush;
            this.data = data; this.time = time;
        }
    }

    public static class Upload {
        public final String companyCode, email, serial, fileName, mimeType, sha256;
        public final JsonObject metadata;
        public final Path file;
        public final long size;
        Upload(String companyCode, String email, String serial, String fileName, String mimeType,
               String sha256, JsonObject metadata, Path file, long size) {
            this.companyCode = companyCode; this.email = email; this.serial = serial; this.fileName = fileName;
            this.mimeType = mimeType; this.sha256 = sha256; this.metadata = metadata; this.file = file; this.size = size;
        }
    }

    public static class LocationRecord {
        public final String companyCode, email;
        public final double latitude, longitude;
        public final long time;
        LocationRecord(String companyCode, String email, double latitude, double longitude, long time) {
            this.companyCode = companyCode; this.email = email; this.latitude = latitude;
            this.longitude = longitude; this.time = time;
        }
    }

    /** A one-time code: the web login's authorization code or a QR code's authentication code. */
    static class Code {
        final String email, serial;
        Code(String email, String serial) { this.email = email; this.serial = serial; }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    final List<Push> pushes = new ArrayList<>();
    final List<Upload> uploads = new ArrayList<>();
    final List<LocationRecord> locations = new ArrayList<>();
    final Map<String, Code> authorizationCodes = new LinkedHashMap<>();
    final Map<String, Code> qrCodes = new LinkedHashMap<>();
    /** Serial number sent with the authorize page, by login state. */
    final Map<String, String> serialByState = new LinkedHashMap<>();

    public int forcedUpdateVersionCode, latestVersionCode;
    public String forcedUpdateVersionName, latestVersionName;
    final Path uploadDir;
    private int nextAppRoomId = 1;
    boolean stopped;
    private final SecureRandom random = new SecureRandom();

    State(Path seed, Path uploadDir) throws IOException {
        this.uploadDir = uploadDir;
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject v = root.getAsJsonObject("version");
        forcedUpdateVersionCode = v.get("forcedUpdateVersionCode").getAsInt();
        forcedUpdateVersionName = v.get("forcedUpdateVersionName").getAsString();
        latestVersionCode = v.get("latestVersionCode").getAsInt();
        latestVersionName = v.get("latestVersionName").getAsString();
        for (JsonElement e : root.getAsJsonArray("users")) {
            User u = new User(e.getAsJsonObject());
            users.put(u.email, u);
        }
        for (JsonElement e : root.getAsJsonArray("companies")) {
            Company c = new Company(e.getAsJsonObject());
            companies.put(c.code, c);
        }
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The companies the user is an operator of, in seed order. */
    List<Company> companiesOf(String email) {
        List<Company> list = new ArrayList<>();
        for (Company c : companies.values()) if (c.operatorOf(email) != null) list.add(c);
        return list;
    }

    // ---- Read by tests ----

    public synchronized User user(String email) { return users.get(email); }
    public synchronized Company company(String code) { return companies.get(code); }
    public synchronized Room room(int appRoomId) { return rooms.get(appRoomId); }
    public synchronized List<Room> rooms() { return new ArrayList<>(rooms.values()); }
    public synchronized List<Push> pushes() { return new ArrayList<>(pushes); }
    public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }
    public synchronized List<LocationRecord> locations() { return new ArrayList<>(locations); }
    public synchronized List<Registration> registrations() { return new ArrayList<>(registrations.values()); }
    public synchronized List<Session> sessions() { return new ArrayList<>(sessions.values()); }
    public synchronized Set<String> devices(String email) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(users.get(email).devices));
    }

    /** Status of an operator in a room, or -1 when the operator is not a member. */
    public synchronized int memberStatus(int appRoomId, int operatorId) {
        Room room = rooms.get(appRoomId);
        Member m = room == null ? null : room.member(operatorId);
        return m == null ? -1 : m.status;
    }

    // ---- Changed by tests (what the web side or an administrator would do) ----

    /**
     * Issues the text of a login QR code for the user, as the front site shows it: JSON with
     * authenticationCode, serverUrl and loginPath. The code is good for one login.
     */
    public synchronized String issueQrContent(String email, String serverUrl) {
        if (!users.containsKey(email)) throw new IllegalArgumentException("no user " + email);
        String code = newToken();
        qrCodes.put(code, new Code(email, null));
        JsonObject o = new JsonObject();
        o.addProperty("authenticationCode", code);
        o.addProperty("serverUrl", serverUrl);
        o.addProperty("loginPath", CompanyServer.QR_LOGIN_PATH);
        return o.toString();
    }

    /** Removes a device from the user's devices: its keys then answer 3010. */
    public synchronized void removeDevice(String email, String serial) {
        users.get(email).devices.remove(serial);
        for (Session s : sessions.values()) {
            if (s.email.equals(email) && s.serial.equals(serial)) s.removed = true;
        }
    }

    /** Lets every key of the user expire: they then answer 1001. */
    public synchronized void expireSessions(String email) {
        for (Session s : sessions.values()) if (s.email.equals(email)) s.expired = true;
    }

    public synchronized void setLicenseEnabled(String companyCode, boolean enabled) {
        companies.get(companyCode).licenseEnabled = enabled;
    }

    public synchronized void setStorageBytes(String companyCode, long bytes) {
        companies.get(companyCode).storageBytes = bytes;
    }

    public synchronized void setVersion(int forcedCode, String forcedName, int latestCode, String latestName) {
        forcedUpdateVersionCode = forcedCode;
        forcedUpdateVersionName = forcedName;
        latestVersionCode = latestCode;
        latestVersionName = latestName;
    }

    public synchronized void setTagVersion(String companyCode, int version) {
        companies.get(companyCode).tagVersion = version;
    }

    /**
     * Creates a room as an operator on the web would: the caller is a member that has entered,
     * the others are called and get a push.
     */
    public synchronized Room createRoomFromWeb(String companyCode, int callerOperatorId, List<Integer> oppositeOperatorIds) {
        Company c = companies.get(companyCode);
        Room room = createRoom(c, c.operator(callerOperatorId), Remote.OPERATOR, "web", oppositeOperatorIds, null);
        Member caller = room.member(callerOperatorId);
        caller.status = STATUS_JOINED;
        room.everJoined = true;
        return room;
    }

    /** Closes the room, as the web side does when its operator ends the session. */
    public synchronized void closeRoom(int appRoomId) {
        rooms.get(appRoomId).closed = true;
        notifyAll();
    }

    /** Sets a member's status as its own device would. */
    public synchronized void setMemberStatus(int appRoomId, int operatorId, int status) {
        Room room = rooms.get(appRoomId);
        Member m = room.member(operatorId);
        m.status = status;
        updateRoom(room);
        notifyAll();
    }

    // ---- Used by the handlers ----

    /** Member types as the app names them. */
    static final class Remote {
        static final String CLIENT = "1";
        static final String OPERATOR = "2";
    }

    synchronized Room createRoom(Company c, Operator caller, String memberType, String deviceType,
                                 List<Integer> oppositeOperatorIds, String favoriteName) {
        int appRoomId = nextAppRoomId++;
        Room room = new Room(appRoomId, "room-" + appRoomId + "-" + newToken().substring(0, 8), c.code,
                favoriteName, caller.operatorId);
        room.members.add(newMember(room, c, caller, memberType, deviceType));
        String otherType = Remote.OPERATOR.equals(memberType) ? Remote.CLIENT : Remote.OPERATOR;
        for (int id : oppositeOperatorIds) {
            Operator op = c.operator(id);
            if (op == null || room.member(id) != null || room.members.size() >= MAX_MEMBERS) continue;
            room.members.add(newMember(room, c, op, otherType, op.email != null ? "app" : "web"));
        }
        rooms.put(appRoomId, room);
        for (Member m : room.members) {
            if (m.operatorId != caller.operatorId) queueCallPush(room, c, caller, memberType, m.operatorId);
        }
        notifyAll();
        return room;
    }

    private Member newMember(Room room, Company c, Operator op, String memberType, String deviceType) {
        Group g = op.groups.isEmpty() ? null : c.group(op.groups.get(0));
        int index = room.members.size();
        return new Member(room.appRoomId + "-" + index + "-" + newToken().substring(0, 6), op,
                g == null ? "" : g.name, index, memberType, deviceType);
    }

    private void queueCallPush(Room room, Company c, Operator caller, String memberType, int receiverId) {
        for (Registration r : registrations.values()) {
            if (r.operatorId != receiverId || !r.companyCode.equals(c.code)) continue;
            JsonObject data = new JsonObject();
            data.addProperty("operatorName", caller.name);
            data.addProperty("message", caller.name + "さんから遠隔支援の呼び出しがあります");
            data.addProperty("memberType", memberType);
            data.addProperty("companyId", c.id);
            data.addProperty("appRoomId", room.appRoomId);
            JsonObject receiver = new JsonObject();
            receiver.addProperty("id", receiverId);
            data.addProperty("receiver", receiver.toString());
            pushes.add(new Push(r.deviceToken, receiverId, r.bizPush, data, System.currentTimeMillis()));
        }
    }

    /**
     * A room stays open while a member is in it, or, before anyone has entered, while someone is
     * still called. Once closed it stays closed.
     */
    void updateRoom(Room room) {
        boolean active = false, waiting = false;
        for (Member m : room.members) {
            if (m.status == STATUS_JOINED || m.status == STATUS_JOINING) active = true;
            if (m.status == STATUS_WAIT) waiting = true;
        }
        if (active) room.everJoined = true;
        if (!active && (room.everJoined || !waiting)) room.closed = true;
    }

    synchronized void store(Upload upload) {
        uploads.add(upload);
    }

    synchronized long usedBytes(String companyCode) {
        long used = 0;
        for (Upload u : uploads) if (u.companyCode.equals(companyCode)) used += u.size;
        return used;
    }

    synchronized void addLocation(String companyCode, String email, double latitude, double longitude) {
        locations.add(new LocationRecord(companyCode, email, latitude, longitude, System.currentTimeMillis()));
    }

    /**
     * Waits up to timeoutMillis for an undelivered push of the subscription that is not older than
     * notBefore (whole seconds, as HTTP dates carry), and marks it delivered.
     */
    synchronized Push awaitPush(String subscriptionId, long notBefore, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!stopped) {
            Registration r = null;
            for (Registration x : registrations.values()) if (x.subscriptionId.equals(subscriptionId)) r = x;
            if (r == null) return null;
            for (Push p : pushes) {
                if (!p.delivered && p.bizPush && p.deviceToken.equals(r.deviceToken) && p.time / 1000 * 1000 >= notBefore) {
                    p.delivered = true;
                    return p;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
        return null;
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
