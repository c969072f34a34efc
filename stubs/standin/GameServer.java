/*
 * Stand-in for the game's servers, which cannot be had here: the game server (game channel), the
 * server-list server (resource channel) and the data-file update server (update channel), all in
 * one program on 127.0.0.1, one port. It speaks the client's framing (engine.PacketData /
 * SocketManager): a client frame is an optional "cosMos", then len, type, seq, payload, CRC-32 and
 * two zero bytes; a reply is the same frame without the prefix. Accounts, characters, saves and
 * each character's game state live in memory, and each reply is worked out from them and from the
 * request's fields, in the layout the client's handler (AggroManager) reads. Payment stays unpaid:
 * nothing is credited unless paymentSucceeded is called, which only test code does. The update
 * channel serves the files of a folder given to it. The same port answers plain HTTP GET: /crash
 * records a crash report (the exception header CrashReportHandler sends), /NAME serves NAME from
 * the update folder (the client-update package whose URL the 10052 reply names).
 * Run alone: GameServer PORT [UPDATE_DIR].
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class GameServer {
	static final byte[] MAGIC = "cosMos".getBytes(StandardCharsets.US_ASCII);
	static final int CHUNK = 2048;
	/** 10078: cooldownD, cooldownC, cooldownB, cooldownA, panelHeightA, panelWidthA, panelWidthB,
	 * dailyLimit. cooldownC and cooldownA divide in the client's calcRecovery: never 0. */
	static final int[] LIMITS = {100, 60, 100, 60, 100, 600, 600, 0};
	/** 10072, one row per VIP level: recharge total (yuan) that reaches it, sweep allowed, then the
	 * client's other per-level values (short, byte, byte, byte, byte, byte). */
	static final int[][] VIP = {{0, 0, 60, 1, 4, 2, 1, 0}, {10, 1, 70, 1, 4, 2, 0, 0}, {20, 1, 80, 1, 5, 2, 0, 1},
			{30, 1, 90, 0, 6, 3, 0, 1}, {40, 1, 105, 0, 7, 3, 0, 1}, {50, 1, 120, 0, 8, 4, 0, 1}};
	/** 10031 / 10082: recharge id, price (yuan), diamonds. */
	static final int[][] RECHARGE = {{1, 6, 60}, {2, 30, 300}, {3, 98, 980}, {4, 198, 1980}};
	/** 10032 / 10033: gold of a free exchange, gold and diamond price of a paid one and of ten. */
	static final int[] EXCHANGE = {1000, 1000, 2000, 10, 20000, 90, 1};
	/** 10043 / 10080: per slot, cost type (0 gold, 1 diamonds) and cost of opening it. */
	static final int[] SLOT_COST_TYPE = {0, 0, 0, 0, 1, 1};
	static final int[] SLOT_COST = {0, 0, 0, 100, 200, 300};
	static final int LOTTERY_COST = 20;

	/** 10043 / 10044: the diamonds a flip costs with HOLES slots open (0-6). */
	static int flipPrice(int holes) {
		return 5 * (holes + 1);
	}
	static final int WAR_SECONDS = 3600;
	/** The nation war's preparation (choosing a side) lasts this long after the server starts. */
	static final int WAR_PREP_SECONDS = 20;
	/** Kills a side needs (the client shows each side's kills against it). */
	static final int WAR_TARGET = 50;
	static final String WAR_HINT = "{c}\u6bcf\u59298~9\u70b9\u5f00\u6218";

	/** One character of an account and what the server keeps of its game. */
	public static final class Role {
		public int id;
		public int slot;
		public String name;
		public byte[] save;
		/** The body of the last 10011: stats, skill slots, equipment, pets, as entities carry it. */
		public byte[] look = new byte[(8 + 5 + 8 + 6) * 4];
		public int level = 1, job, gold, diamonds, rechargeTotal, vip, arenaRank, battles, pointsGiven;
		public int mapId = -1, tileX = -1, tileY = -1, warSide, kills, deaths, teamRound;
		/** Open slots (10080): a new hero has the first three (BattleUnit.initHero's sightFlags). */
		public int slotsOpened = 3;
		public int day, freeA, freeB, paid, checkins, checkDay;
		/** The days this character came into the game on (its daily login rewards), and the last of them. */
		public int loginDays, loginDay;
		/** The scratch card's queries (10119) this character sent. */
		public int cardQueries;
		/** Challenges left per gate (4002 arena challenges). */
		public final Map<Integer, Integer> gates = new LinkedHashMap<Integer, Integer>();
		/** Rewards not yet fetched with 10016: {source, exp, itemId, count} and, where there is any, gold. */
		public final List<int[]> rewards = new ArrayList<int[]>();
		public final List<String> notices = new ArrayList<String>();
		public final List<Mail> mails = new ArrayList<Mail>();
		/** Achievement states (Bounds): 1 done, 2 claimed. */
		public final Map<Integer, Integer> bounds = new LinkedHashMap<Integer, Integer>();
		public final List<Integer> avengers = new ArrayList<Integer>();
		public final List<Integer> team = new ArrayList<Integer>();
		/** Things done once: "track7", "box2", "chapter1", "cdkey3" … */
		public final Set<String> marks = new HashSet<String>();

		Role() {
			gates.put(4002, 5);
			gates.put(4003, 5);
			gates.put(4004, 5);
		}
	}

	/** A mail with its attachment: {item, amount, strengthen} triples. */
	public static final class Mail {
		int id;
		LocalDateTime time = LocalDateTime.now();
		String from;
		String title;
		int[] items;
	}

	/** One game account. */
	static final class Account {
		String id;
		String password;
		int slot = -1;
		final List<Role> roles = new ArrayList<Role>();
	}

	/** One client connection and the character that entered the game on it. */
	static final class Conn {
		Socket sock;
		OutputStream out;
		Role role;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final List<Conn> conns = new ArrayList<Conn>();
	final File updateDir;
	/** The client version the server asks for; a lower one is sent to {@link #updateUrl}. */
	public int latestVersion = 0;
	/** Where an older client downloads the new package; "url error" names no download. */
	public String updateUrl = "url error";
	/** CDKEYs: key to {type, itemId, count}; a key serves once, a type once per character. */
	public final Map<String, int[]> cdkeys = new HashMap<String, int[]>();
	final Set<String> usedKeys = new HashSet<String>();
	/** Shop items (10037/10038): key to {itemId, count, diamond price}. */
	public final Map<Integer, int[]> shop = new HashMap<Integer, int[]>();
	{
		// the slots of the shipped tb_store
		shop.put(0, new int[] {1001, 1, 100});
		shop.put(1, new int[] {4006, 1, 20});
		shop.put(2, new int[] {4002, 1, 20});
		shop.put(3, new int[] {3001, 1, 10});
	}
	/** Promotions (10083/10084): {id, itemId, count, diamond price, limit, sold}. */
	public final List<int[]> promos = new ArrayList<int[]>();
	{
		promos.add(new int[] {2, 4002, 2, 30, 5, 0});
	}
	/** The item given by stages and boxes: one the shipped item table has (gold, 4000, is not in
	 * it). */
	public int prizeItem = 4006;
	/** The rune lottery's prize: 攻击符文 of tb_runeex (kind 6, code 1). */
	public int runePrize = 6001;
	/** Task rewards by task id, as tb_task's reward bag (tb_tearsure) gives them: {exp, gold, itemId, count}. */
	public final Map<Integer, int[][]> taskRewards = new HashMap<Integer, int[][]>();
	{
		taskRewards.put(1, new int[][] {{50, 100, 4006, 2}});
	}
	/** Event flags of 10123: the first event is on; a character that reported an event (10122) sees it off. */
	public final byte[] eventFlags = {1, 0};
	/** Crash reports received over HTTP, decoded. */
	public final List<String> crashReports = new ArrayList<String>();
	/** Payment orders not yet paid: serial to {roleId, recharge index}. */
	final Map<String, int[]> orders = new LinkedHashMap<String, int[]>();
	/** The nation war, as the client's 10125 counts it: 0 not open, 1 preparation (a side is
	 * chosen), 2 running from warStart (the battlefield is entered), 3 over. */
	int warMode = 1;
	int warStart = now() + WAR_PREP_SECONDS;
	int warWinner;
	int nextAccount = 1;
	int nextRole = 1001;
	int nextMail = 1;
	private ServerSocket server;
	private Thread acceptor;

	public GameServer(File updateDir) {
		this.updateDir = updateDir;
	}

	public static void main(String[] args) throws Exception {
		GameServer s = new GameServer(args.length > 1 ? new File(args[1]) : null);
		s.start(Integer.parseInt(args[0]));
		System.out.println("game server stand-in on 127.0.0.1:" + s.port());
		s.acceptor.join();
	}

	/** Listens on 127.0.0.1 (port 0 picks a free one) and serves each connection on a thread. */
	public synchronized void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), "standin-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Stops listening and hangs up every connection. */
	public synchronized void stop() throws IOException {
		server.close();
		for (Conn c : conns) {
			c.sock.close();
		}
	}

	/** A registered account, for callers that set the server's state up. */
	public synchronized void addAccount(String id, String password, String... roleNames) {
		Account a = new Account();
		a.id = id;
		a.password = password;
		accounts.put(id, a);
		for (String n : roleNames) {
			addRole(a, n);
		}
	}

	/** The character of that name, for callers that look at or set the server's state. */
	public synchronized Role role(String name) {
		for (Account a : accounts.values()) {
			for (Role r : a.roles) {
				if (r.name.equals(name)) {
					return r;
				}
			}
		}
		return null;
	}

	/** The platform reports the order paid: the diamonds are credited and the client told. */
	public synchronized boolean paymentSucceeded(String serial) throws IOException {
		int[] o = orders.remove(serial);
		Role me = o == null ? null : findRole(o[0]);
		if (me == null) {
			return false;
		}
		int[] offer = RECHARGE[o[1]];
		me.diamonds += offer[2];
		me.rechargeTotal += offer[1];
		int vip = 0;
		while (vip + 1 < VIP.length && me.rechargeTotal >= VIP[vip + 1][0]) {
			vip++;
		}
		push(me, 10034, new Reply().b(1).i(offer[1]).i(me.diamonds).i(me.rechargeTotal).b(vip).b(0));
		if (vip > me.vip) {
			me.vip = vip;
			push(me, 10051, new Reply().b(0).b(vip));
		}
		return true;
	}

	/** A mail to a character, with {item, amount, strengthen} triples; an online one is told (10065)
	 * and sent the new mail list (10066). */
	public synchronized void sendMail(String roleName, String from, String title, int... items) throws IOException {
		Role me = role(roleName);
		Mail m = new Mail();
		m.id = nextMail++;
		m.from = from;
		m.title = title;
		m.items = items;
		me.mails.add(m);
		push(me, 10065, new Reply().b(0).str(from).str(title));
		push(me, 10066, mailList(me));
	}

	/** An operator's gift key: it gives count of itemId once (reward 10), under a key type of its own. */
	public synchronized void addCdkey(String key, int itemId, int count) {
		cdkeys.put(key, new int[] {cdkeys.size() + 1, itemId, count});
	}

	/** An official gift: its notice comes with the next 10102, its items with 10016 type 0. */
	public synchronized void gift(String roleName, String text, int itemId, int count) {
		Role me = role(roleName);
		me.notices.add(text);
		me.rewards.add(new int[] {0, 0, itemId, count});
	}

	/** An announcement (10053) to every character in the game: kind 0/2 a box, 1/3 scrolling. */
	public synchronized void announce(int kind, String text) throws IOException {
		pushAll(10053, new Reply().b(kind).str(text), null);
	}

	/**
	 * The world boss is over for everyone in the game: source 9 (killed) is announced with 10085
	 * and fetched by the client; 1, 5 and 6 (died, fought, escaped) come as a 10016 at once.
	 */
	public synchronized void worldBoss(int source, int itemId, int count) throws IOException {
		for (Conn c : conns) {
			if (c.role != null) {
				c.role.rewards.add(new int[] {source, 0, itemId, count});
				send(c, source == 9 ? frame(10085, 0, new byte[0]) : rewardFrame(c.role, source, 0));
			}
		}
	}

	/** Ends the nation war: the side with more kills wins (10128 state 3). */
	public synchronized void endWar() throws IOException {
		warMode = 3;
		warWinner = sideKills(1) >= sideKills(2) ? 1 : 2;
		pushAll(10128, new Reply().b(3).b(warWinner), null);
	}

	/** Opens a new nation war's preparation: sides are chosen until seconds from now (10128 state 1). */
	public synchronized void prepareWar(int seconds) throws IOException {
		warMode = 1;
		warStart = now() + seconds;
		for (Account a : accounts.values()) {
			for (Role r : a.roles) {
				r.warSide = 0;
				r.kills = 0;
				r.deaths = 0;
			}
		}
		pushAll(10128, new Reply().b(1), null);
	}

	/** The war begins: the battlefield may be entered (10128 state 2). */
	public synchronized void startWar() {
		warMode = 2;
		warStart = now();
		pushAll(10128, new Reply().b(2), null);
	}

	private void serve(Socket s) {
		Conn c = new Conn();
		c.sock = s;
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			c.out = sock.getOutputStream();
			synchronized (this) {
				conns.add(c);
			}
			byte[] head = new byte[4];
			while (true) {
				try {
					in.readFully(head);
				} catch (EOFException e) {
					return;
				}
				if (new String(head, StandardCharsets.ISO_8859_1).equals("GET ")) {
					serveHttp(in, c.out);
					return;
				}
				Request r = readFrame(in, head);
				List<byte[]> replies = new ArrayList<byte[]>();
				synchronized (this) {
					handle(c, r, replies);
				}
				for (byte[] b : replies) {
					send(c, b);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (this) {
				conns.remove(c);
			}
		}
	}

	private static void send(Conn c, byte[] frame) {
		try {
			synchronized (c) {
				c.out.write(frame);
				c.out.flush();
			}
		} catch (IOException e) {
			// a closed connection: its reader ends it
		}
	}

	/** Sends a frame to the connections of one character. */
	private void push(Role to, int type, Reply r) {
		for (Conn c : conns) {
			if (c.role == to) {
				send(c, frame(type, 0, r.bytes.toByteArray()));
			}
		}
	}

	/** Sends a frame to every connection in the game, but not to the one of except. */
	private void pushAll(int type, Reply r, Role except) {
		for (Conn c : conns) {
			if (c.role != null && c.role != except) {
				send(c, frame(type, 0, r.bytes.toByteArray()));
			}
		}
	}

	/** Answers one HTTP GET (its first four bytes are read): /crash records, /NAME serves a file. */
	private void serveHttp(DataInputStream in, OutputStream out) throws IOException {
		String path = readLine(in).split(" ")[0];
		String report = null;
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
			// CrashReportHandler sends the header "exception:[CSP:n]" with the URL-encoded trace
			if (h.regionMatches(true, 0, "exception", 0, 9)) {
				report = h.substring(h.indexOf(':', Math.max(h.indexOf(']'), 0)) + 1).trim();
			}
		}
		byte[] body;
		if (path.equals("/crash")) {
			try {
				report = report == null ? "" : URLDecoder.decode(report, "UTF-8");
			} catch (IllegalArgumentException e) {
				// kept as it came
			}
			synchronized (this) {
				crashReports.add(report);
			}
			body = "ok".getBytes(StandardCharsets.US_ASCII);
		} else {
			body = updateFile(path.substring(1));
		}
		String status = body != null ? "200 OK" : "404 Not Found";
		body = body != null ? body : new byte[0];
		out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
			if (ch != '\r') {
				sb.append((char) ch);
			}
		}
		return sb.toString();
	}

	/** Reads the rest of one client frame whose first four bytes are in head, skipping "cosMos". */
	static Request readFrame(DataInputStream in, byte[] head) throws IOException {
		if (head[0] == 'c' && head[1] == 'o' && head[2] == 's' && head[3] == 'M') {
			in.readFully(new byte[2]);
			in.readFully(head);
		}
		int len = ((head[0] & 255) << 24) | ((head[1] & 255) << 16) | ((head[2] & 255) << 8) | (head[3] & 255);
		if (len < 18) {
			throw new IOException("bad frame length " + len);
		}
		byte[] rest = new byte[len - 4];
		in.readFully(rest);
		Request r = new Request(rest, 0);
		r.type = r.readInt();
		r.seq = r.readInt();
		r.end = rest.length - 6;
		CRC32 crc = new CRC32();
		crc.update(head);
		crc.update(rest, 0, rest.length - 6);
		r.crcOk = (int) crc.getValue() == new Request(rest, rest.length - 6).readInt();
		return r;
	}

	/** Builds a server frame: len, type, seq, payload, CRC-32 of len..payload, two zero bytes. */
	static byte[] frame(int type, int seq, byte[] payload) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		try {
			d.writeInt(18 + payload.length);
			d.writeInt(type);
			d.writeInt(seq);
			d.write(payload);
			CRC32 crc = new CRC32();
			crc.update(b.toByteArray());
			d.writeInt((int) crc.getValue());
			d.writeShort(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	/** The payload of a request, read big-endian as the client writes it. */
	static final class Request {
		final byte[] data;
		int pos;
		int end;
		int type;
		int seq;
		boolean crcOk;

		Request(byte[] data, int pos) {
			this.data = data;
			this.pos = pos;
			this.end = data.length;
		}

		int readInt() {
			int v = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8)
					| (data[pos + 3] & 255);
			pos += 4;
			return v;
		}

		int readShort() {
			int v = (short) (((data[pos] & 255) << 8) | (data[pos + 1] & 255));
			pos += 2;
			return v;
		}

		int readByte() {
			return data[pos++];
		}

		String readString() {
			int n = readInt();
			String s = new String(data, pos, n, StandardCharsets.UTF_8);
			pos += n;
			return s;
		}

		byte[] readBytes(int n) {
			byte[] b = new byte[n];
			System.arraycopy(data, pos, b, 0, n);
			pos += n;
			return b;
		}
	}

	/** A reply payload under construction, written big-endian as the client reads it. */
	static final class Reply {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Reply b(int v) {
			bytes.write(v);
			return this;
		}

		Reply s(int v) {
			return b(v >> 8).b(v);
		}

		Reply i(int v) {
			return s(v >> 16).s(v);
		}

		Reply str(String v) {
			return i(v.getBytes(StandardCharsets.UTF_8).length).raw(v.getBytes(StandardCharsets.UTF_8));
		}

		Reply raw(byte[] v) {
			bytes.write(v, 0, v.length);
			return this;
		}
	}

	private Role addRole(Account a, String name) {
		Role r = new Role();
		r.id = nextRole++;
		r.slot = a.roles.size();
		r.name = name;
		r.arenaRank = allRoles().size() + 1;
		a.roles.add(r);
		// a new character finds a welcome mail with the prize item attached, and a sword, three
		// weapon stones and three ores to equip and upgrade
		Mail m = new Mail();
		m.id = nextMail++;
		m.from = "\u7cfb\u7edf";
		m.title = "\u6b22\u8fce";
		m.items = new int[] {prizeItem, 1, 0, 1001, 1, 0, 4012, 3, 0, 3001, 3, 0};
		r.mails.add(m);
		return r;
	}

	private boolean nameTaken(String name) {
		return role(name) != null;
	}

	private Account newAccount() {
		Account a = new Account();
		do {
			a.id = "guest" + nextAccount++;
		} while (accounts.containsKey(a.id));
		a.password = Integer.toString(100000 + (a.id.hashCode() & 0x7ffff) % 900000);
		accounts.put(a.id, a);
		return a;
	}

	private String freeName() {
		int n = nextRole;
		while (nameTaken("Hero" + n)) {
			n++;
		}
		return "Hero" + n;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private Role findRole(int roleId) {
		for (Role r : allRoles()) {
			if (r.id == roleId) {
				return r;
			}
		}
		return null;
	}

	private List<Role> allRoles() {
		List<Role> all = new ArrayList<Role>();
		for (Account a : accounts.values()) {
			all.addAll(a.roles);
		}
		return all;
	}

	/** The other characters, by arena rank. */
	private List<Role> others(Role me) {
		List<Role> all = allRoles();
		all.remove(me);
		all.sort((x, y) -> x.arenaRank - y.arenaRank);
		return all;
	}

	/** Characters in the game now, on one map (any map for -2), but not me. */
	private List<Role> online(Role me, int mapId) {
		List<Role> list = new ArrayList<Role>();
		for (Conn c : conns) {
			if (c.role != null && c.role != me && (mapId == -2 || c.role.mapId == mapId) && !list.contains(c.role)) {
				list.add(c.role);
			}
		}
		return list;
	}

	private static int sideCount(List<Role> list, int side) {
		int n = 0;
		for (Role r : list) {
			n += r.warSide == side ? 1 : 0;
		}
		return n;
	}

	private int sideKills(int side) {
		int n = 0;
		for (Role r : allRoles()) {
			n += r.warSide == side ? r.kills : 0;
		}
		return n;
	}

	/** Daily counters start again on a new day. */
	private static void today(Role me) {
		int day = LocalDateTime.now().getDayOfYear();
		if (me.day != day) {
			me.day = day;
			me.freeA = 0;
			me.freeB = 0;
		}
	}

	private static boolean pending(Role me, int source) {
		for (int[] x : me.rewards) {
			if (x[0] == source) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A player entity as AggroManager.readEntity reads it; its place in pixels (tiles of 32), and
	 * one that never moved stands on the village road (row 7), on a tile of its own (14 to 23).
	 */
	private static Reply entity(Reply r, Role p) {
		return r.i(p.id).i(p.battles).s((p.tileX < 0 ? 14 + p.id % 10 : p.tileX) * 32)
				.s((p.tileY < 0 ? 7 : p.tileY) * 32)
				.str(p.name).s(p.level).b(0).i(p.arenaRank).i(p.level).i(p.job).s(p.arenaRank).raw(p.look);
	}

	/** An arena entry: scores only when the client has the entity (it listed it), else whole. */
	private static void card(Reply r, Role p, Set<Integer> cached) {
		if (cached.contains(p.id)) {
			r.b(0).i(p.arenaRank).i(p.level);
		} else {
			entity(r.b(1), p);
		}
	}

	/** The mail list of 10066: each mail with its time, sender, title and attachment. */
	private static Reply mailList(Role me) {
		Reply r = new Reply().s(me.mails.size());
		for (Mail m : me.mails) {
			r.i(m.id).b(0).s(m.time.getYear()).b(m.time.getMonthValue()).b(m.time.getDayOfMonth())
					.b(m.time.getHour()).b(m.time.getMinute()).b(m.time.getSecond()).str(m.from).str(m.title)
					.b(m.items.length / 3);
			for (int v : m.items) {
				r.i(v);
			}
		}
		return r;
	}

	/** A 10016 with the rewards of one source waiting for the character, which are then given. */
	private static byte[] rewardFrame(Role me, int source, int seq) {
		int exp = 0, gold = 0;
		List<int[]> items = new ArrayList<int[]>();
		for (Iterator<int[]> it = me.rewards.iterator(); it.hasNext();) {
			int[] x = it.next();
			if (x[0] == source) {
				exp += x[1];
				gold += x.length > 4 ? x[4] : 0;
				if (x[2] != 0) {
					items.add(x);
				}
				it.remove();
			}
		}
		// per item: id, count, strengthen, quality, -, slot (0: no 10017 ack), -, -
		Reply r = new Reply().i(exp).i(gold).s(items.size()).b(source);
		for (int[] x : items) {
			r.i(x[2]).i(x[3]).i(0).i(0).i(0).i(0).i(0).i(0);
		}
		return frame(10016, seq, r.bytes.toByteArray());
	}

	/**
	 * The daily records of 10029, each a box of its reward (10030): the first is the check-in
	 * streak, full at seven; the second is full from the first check-in. An opened box is empty.
	 */
	private byte[] dailyRecords(Role me) {
		Reply r = new Reply();
		for (int index = 0; index < 2; index++) {
			int[] box = dailyBox(me, index);
			r.b(1).b(index).b(box[0]).s(0).b(box[1]).i(box[2]).i(box[3]);
		}
		return r.b(0).b(0).bytes.toByteArray();
	}

	/** Box index of the daily records: {progress, target, item, count}. */
	private int[] dailyBox(Role me, int index) {
		boolean opened = me.marks.contains("box" + index);
		return index == 0 ? new int[] {opened ? 0 : Math.min(me.checkins, 7), 7, prizeItem, 7}
				: new int[] {opened || me.checkins == 0 ? 0 : 1, 1, prizeItem, 2};
	}

	/** A reward list for a result screen (10020 challenge, 10023 sweep, 10049 chapter). */
	private static byte[] resultFrame(int type, int seq, int exp, int coin, int source) {
		return frame(type, seq, new Reply().i(exp).i(coin).s(0).b(source).bytes.toByteArray());
	}

	/** Works out the replies to one request from the server's state and the request's fields. */
	void handle(Conn c, Request q, List<byte[]> replies) throws IOException {
		Reply r = new Reply();
		Role me = c.role;
		int type = q.type;
		switch (type) {
		case 1: // heartbeat: no answer, so a wait dialog is not completed by it
			return;
		case 10107: // server list (resource channel)
			r.str("1,Local,127.0.0.1:" + port()).str("1,new");
			break;
		case 10052: { // version check
			int version = q.readInt();
			if (version >= latestVersion) {
				r.b(1).str("");
			} else {
				r.b(0).str(updateUrl);
			}
			break;
		}
		case 10001: { // account and password check, with the account's characters
			Account a = accounts.get(q.readString());
			String pwd = q.readString();
			if (a == null || !a.password.equals(pwd)) {
				r.b(0).i(now());
			} else {
				r.b(1).i(now()).b(a.roles.size());
				for (Role role : a.roles) {
					r.i(role.slot).str(role.name);
				}
			}
			break;
		}
		case 10002: { // sign in, registering an account name that is new
			String id = q.readString();
			String pwd = q.readString();
			Account a = accounts.get(id);
			if (a == null && !id.isEmpty() && !pwd.isEmpty()) {
				addAccount(id, pwd);
				r.b(1);
			} else {
				r.b(a != null && a.password.equals(pwd) ? 1 : 0);
			}
			break;
		}
		case 10006: { // fetch a new account
			Account a = newAccount();
			r.b(1).str(a.id).str(a.password);
			break;
		}
		case 10105: { // quick register: a new account with a character
			Account a = newAccount();
			Role role = addRole(a, freeName());
			r.b(1).str(a.id).str(a.password).str(role.name).i(role.id);
			break;
		}
		case 10007: // suggested character name
			q.readString();
			r.b(1).i(now()).str(freeName()).i(0);
			break;
		case 10003: { // create a character
			Account a = accounts.get(q.readString());
			String name = q.readString();
			if (a == null) {
				r.i(-4);
			} else if (name.trim().isEmpty()) {
				r.i(-3);
			} else if (nameTaken(name)) {
				r.i(-2);
			} else {
				r.i(addRole(a, name).id);
			}
			r.i(now());
			break;
		}
		case 10018: { // enter the game with a character; another connection with it is kicked
			Account a = accounts.get(q.readString());
			String pwd = q.readString();
			String roleName = q.readString();
			Role found = null;
			if (a != null && a.password.equals(pwd)) {
				for (Role role : a.roles) {
					if (role.name.equals(roleName)) {
						found = role;
					}
				}
			}
			if (found != null) {
				for (Conn other : conns) {
					if (other != c && other.role == found) {
						send(other, frame(10100, 0, new byte[0]));
						other.role = null;
						other.sock.close();
					}
				}
				c.role = found;
			}
			r.b(found != null ? 1 : 0).i(found != null ? found.slot : 0);
			break;
		}
		case 10064: { // download the cloud save of the chosen slot (else the last character)
			Account a = accounts.get(q.readString());
			Role role = a == null || a.roles.isEmpty() ? null : a.roles.get(a.roles.size() - 1);
			for (int k = 0; a != null && k < a.roles.size(); k++) {
				role = a.roles.get(k).slot == a.slot ? a.roles.get(k) : role;
			}
			if (role == null || role.save == null) {
				r.b(0);
			} else {
				r.b(1).i(role.id).str(role.name).i(role.save.length).raw(role.save);
			}
			break;
		}
		case 10112: { // choose the save slot
			Account a = accounts.get(q.readString());
			if (a != null) {
				a.slot = q.readInt();
			}
			r.b(a != null ? 1 : 0);
			break;
		}
		case 10063: { // upload the save: kept for the next 10064, no answer
			Role role = findRole(q.readInt());
			byte[] save = q.readBytes(q.readInt());
			if (role != null) {
				role.save = save;
			}
			return;
		}
		case 10104: // purchase check: not purchased
			r.b(0);
			break;
		case 10115: { // update channel: is the client's copy current?
			String name = q.readString();
			String md5 = q.readString();
			byte[] file = updateFile(name);
			if (file == null || md5hex(file).equals(md5)) {
				r.b(1);
			} else {
				r.b(0).i(file.length);
			}
			break;
		}
		case 10116: { // update channel: send the file in chunks, then its name
			String name = q.readString();
			byte[] file = updateFile(name);
			if (file == null) {
				return;
			}
			for (int off = 0; off < file.length; off += CHUNK) {
				int n = Math.min(CHUNK, file.length - off);
				byte[] part = new byte[n];
				System.arraycopy(file, off, part, 0, n);
				replies.add(frame(10117, q.seq, new Reply().i(n).raw(part).bytes.toByteArray()));
			}
			r.str(name);
			type = 10118;
			break;
		}
		default:
			if (me == null) {
				return; // the rest is for a character in the game
			}
			if (!handleGame(c, me, q, r, replies)) {
				return;
			}
		}
		replies.add(frame(type, q.seq, r.bytes.toByteArray()));
	}

	/** The requests of a character in the game; false when nothing answers the request. */
	private boolean handleGame(Conn c, Role me, Request q, Reply r, List<byte[]> replies) {
		int seq = q.seq;
		switch (q.type) {
		// sync after entering
		case 10011: // the character's stats, skills, equipment and pets, as entities carry them
			q.readInt();
			me.look = q.readBytes(q.end - q.pos);
			return false;
		case 10014: // level, job, gold
			q.readInt();
			me.level = q.readShort();
			me.job = q.readByte();
			me.gold = q.readInt();
			break;
		case 10077: // flags 1: the challenges left per gate follow
			r.b(1).b(me.gates.size());
			for (Map.Entry<Integer, Integer> g : me.gates.entrySet()) {
				r.i(g.getKey()).i(g.getValue());
			}
			break;
		case 10078:
			for (int v : LIMITS) {
				r.i(v);
			}
			break;
		case 10081: // VIP level, then the recharge offers (10031)
			r.b(0).b(me.vip);
			replies.add(frame(10081, seq, r.bytes.toByteArray()));
			r = new Reply().i(me.diamonds).i(me.rechargeTotal).b(RECHARGE.length);
			for (int[] o : RECHARGE) {
				r.i(o[0]).i(o[1]).i(o[2]);
			}
			replies.add(frame(10031, seq, r.b(0).b(0).i(me.rechargeTotal).b(0).b(0).bytes.toByteArray()));
			return false;
		case 10072: // VIP table, then the gold exchange prices and counts (10032)
			r.b(VIP.length);
			for (int[] v : VIP) {
				r.s(v[0]).b(v[1]).s(v[2]).b(v[3]).b(v[4]).b(v[5]).b(v[6]).b(v[7]).b(0);
			}
			replies.add(frame(10072, seq, r.bytes.toByteArray()));
			today(me);
			r = new Reply();
			for (int v : EXCHANGE) {
				r.i(v);
			}
			replies.add(frame(10032, seq, r.b(me.freeA).b(me.freeB).i(me.paid).i(me.diamonds).bytes.toByteArray()));
			return false;
		case 10016: // rewards waiting, of the source asked for
			q.readInt();
			replies.add(rewardFrame(me, q.readByte(), seq));
			return false;
		case 10102: // notices of official gifts
			r.b(me.notices.size());
			for (String n : me.notices) {
				r.b(1).str(n);
			}
			me.notices.clear();
			break;
		case 10073: { // the names of the characters in the game
			List<Role> on = online(null, -2);
			r.i(on.size());
			for (Role p : on) {
				r.str(p.name);
			}
			break;
		}
		// stages
		case 10055: { // stage start; a sweep (mode 1) needs a VIP level that allows it
			q.readInt();
			int stage = Math.max(1, q.readShort());
			int mode = q.readByte();
			if (mode == 1 && VIP[me.vip][1] == 0) {
				r.b(0).b(mode);
				break;
			}
			me.battles++;
			r.b(1).b(mode);
			replies.add(frame(10055, seq, r.bytes.toByteArray()));
			if (mode == 1) {
				replies.add(resultFrame(10023, seq, 10 * stage, 50 * stage, 3));
			} else {
				me.rewards.add(new int[] {3, 0, prizeItem, 1});
			}
			return false;
		}
		case 10021:
			r.b(1);
			break;
		case 10049: { // a chapter's reward, once
			int chapter = q.readInt();
			boolean first = me.marks.add("chapter" + chapter);
			replies.add(resultFrame(10049, seq, 0, first ? 1000 * (chapter + 1) : 0, 3));
			return false;
		}
		// arena, ranks
		case 10012: {
			Set<Integer> cached = new HashSet<Integer>();
			q.readInt();
			int n = q.readByte() + q.readByte();
			for (int k = 0; k < n; k++) {
				cached.add(q.readInt());
				q.readShort();
			}
			r.i(me.gates.get(4002)).i(10).i(1).i(10).i(now()).i(now()).i(0);
			List<Role> ranks = new ArrayList<Role>();
			for (Role p : allRoles()) {
				if (p.arenaRank <= me.arenaRank && p.arenaRank >= me.arenaRank - 5) {
					ranks.add(p);
				}
			}
			ranks.sort((x, y) -> x.arenaRank - y.arenaRank);
			r.b(ranks.size());
			for (Role p : ranks) {
				card(r.b(1).i(p.id), p, cached);
			}
			r.b(Math.min(5, me.avengers.size()));
			for (int k = 0; k < me.avengers.size() && k < 5; k++) {
				Role p = findRole(me.avengers.get(k));
				card(r.i(p.id), p, cached);
			}
			break;
		}
		case 10013: { // leaderboard: type 0 by arena rank, others by level
			q.readInt();
			int kind = q.readShort();
			List<Role> all = allRoles();
			all.sort((x, y) -> kind == 0 ? x.arenaRank - y.arenaRank : y.level - x.level);
			r.i(now()).b(0).i(0).i(0).i(0).i(0).b(Math.min(10, all.size())).b(0);
			for (int k = 0; k < all.size() && k < 10; k++) {
				Role p = all.get(k);
				r.i(p.id).str(p.name).i(kind == 0 ? p.arenaRank : p.level).i(p.level).i(p.job).i(p.vip);
			}
			r.b(0).b(0).b(0).b(0).b(0).b(0);
			break;
		}
		case 10019: { // helpers: the other characters
			List<Role> list = others(me);
			r.b(Math.min(10, list.size()));
			for (int k = 0; k < list.size() && k < 10; k++) {
				Role p = list.get(k);
				r.b(1).i(p.id).str(p.name).i(p.level).i(p.job).i(p.vip);
			}
			break;
		}
		case 10009: { // cards of the other characters from start
			q.readInt();
			List<Role> list = others(me);
			int start = Math.max(0, Math.min(q.readShort(), list.size()));
			int n = Math.min(5, list.size() - start);
			r.b(1).i(0).b(n);
			for (int k = start; k < start + n; k++) {
				entity(r.b(1), list.get(k));
			}
			r.i(list.size());
			break;
		}
		case 10010:
			r.b(1);
			break;
		case 10056: { // rank challenge: refused (0) when the rank is stale, is the challenger's own or no
			// challenge is left; won when the challenger's combat power is at least the one the target
			// last synced (10011)
			q.readInt();
			Role target = findRole(q.readShort());
			int rank = q.readShort();
			boolean won = target != null && q.readInt() >= new Request(target.look, 0).readInt();
			int left = me.gates.get(4002);
			if (target == null || target == me || target.arenaRank != rank || left <= 0) {
				r.b(0);
				break;
			}
			me.gates.put(4002, left - 1);
			if (won && rank < me.arenaRank) {
				target.arenaRank = me.arenaRank;
				me.arenaRank = rank;
				target.avengers.add(0, me.id);
			}
			replies.add(frame(10056, seq, r.b(1).bytes.toByteArray()));
			replies.add(resultFrame(10020, seq, won ? 20 * me.level : 5 * me.level, won ? 200 : 50, 2));
			return false;
		}
		// team
		case 10046:
		case 10050: { // the team (10050 adds or, with 0, removes a character first)
			int index = q.readInt();
			Role p = findRole(index);
			if (q.type == 10050) {
				me.team.remove(Integer.valueOf(index));
				if (q.readByte() != 0 && p != null && p != me) {
					me.team.add(index);
				}
			} else {
				r.s(index).b(me.teamRound);
			}
			r.i(me.team.size()).i(0);
			for (int id : me.team) {
				Role m = findRole(id);
				r.i(1).i(m.id).b(m.job).i(m.arenaRank).i(m.level).str(m.name);
			}
			if (q.type == 10046) {
				List<Role> list = others(me);
				list.removeIf(x -> me.team.contains(x.id));
				r.b(Math.min(10, list.size()));
				for (int k = 0; k < list.size() && k < 10; k++) {
					r.i(list.get(k).id).str(list.get(k).name).i(list.get(k).level);
				}
			}
			r.b(0);
			if (q.type == 10046) {
				r.b(0);
			}
			break;
		}
		case 10048: // the team's entities for the next round; refused without a team
			if (me.team.isEmpty()) {
				r.b(0);
				break;
			}
			me.teamRound++;
			r.b(1).b(me.team.size());
			for (int id : me.team) {
				entity(r.b(1), findRole(id));
			}
			break;
		// nation war
		case 10127: // enter the battlefield: only while the war runs, with a side chosen
			if (warMode == 1 && now() >= warStart) {
				startWar();
			}
			r.b(warMode == 2 && me.warSide != 0 ? 1 : 0);
			break;
		case 10124: { // the two sides
			List<Role> a = new ArrayList<Role>();
			for (Role p : allRoles()) {
				if (p.warSide != 0) {
					a.add(p);
				}
			}
			a.sort((x, y) -> x.warSide - y.warSide);
			r.i(a.size() - sideCount(a, 2)).i(sideCount(a, 2));
			for (Role p : a) {
				entity(r.b(p.warSide).i(p.id), p);
			}
			break;
		}
		case 10126: { // join a side during the preparation
			int side = q.readByte();
			boolean ok = warMode == 1 && now() < warStart && (side == 1 || side == 2);
			if (ok) {
				me.warSide = side;
				me.kills = 0;
				me.deaths = 0;
			}
			r.b(ok ? 1 : 0);
			break;
		}
		case 10125: { // war state; the client reports its kills and deaths
			int kills = q.readInt();
			int deaths = q.readInt();
			if (warMode == 1 && now() >= warStart) {
				startWar();
			}
			if (me.warSide != 0 && warMode == 2) {
				me.kills = kills;
				me.deaths = deaths;
			}
			// side, state, each side's kills against the target, then by state: the hint, the
			// minutes to the start, the minutes left and my kills, the winner
			r.b(me.warSide).b(warMode).i(sideKills(1)).i(WAR_TARGET).i(sideKills(2)).i(WAR_TARGET);
			if (warMode == 0) {
				r.str(WAR_HINT);
			} else if (warMode == 1) {
				r.i((warStart - now() + 59) / 60);
			} else if (warMode == 2) {
				r.i((warStart + WAR_SECONDS - now() + 59) / 60).i(me.kills);
			} else {
				r.b(warWinner);
			}
			break;
		}
		// tasks
		case 10090: { // a task handed in: its reward (source 13) waits for the 10099 that follows, once
			int task = q.readShort();
			if (me.marks.add("task" + task) && taskRewards.containsKey(task)) {
				for (int[] x : taskRewards.get(task)) {
					me.rewards.add(new int[] {13, x[0], x[2], x[3], x[1]});
				}
			}
			break;
		}
		case 10101: { // a tracked task done, once; the flag says a task reward waits
			int task = q.readShort();
			r.b(me.marks.add("track" + task) ? 1 : 0).s(task).b(pending(me, 14) ? 1 : 0);
			break;
		}
		case 10099:
			r.b(pending(me, 13) ? 1 : 0);
			break;
		// items, skills: acknowledged
		case 10091: // a skill learnt or upgraded: its code and new level
			me.marks.add("skill" + q.readShort() + "/" + q.readShort());
			break;
		case 10092: // an item discarded, sold, equipped or used: its key is noted
		case 10093:
		case 10094:
		case 10095:
			me.marks.add(q.type + ":" + q.readShort());
			break;
		case 10097:
			break;
		case 10119:
			me.cardQueries++;
			break;
		case 10042: { // skill points for the levels gained since the last call
			int points = Math.max(0, me.level - 1 - me.pointsGiven);
			me.pointsGiven += points;
			r.i(points);
			break;
		}
		// shop and promotions
		case 10037: {
			int[] s = shop.get(q.readInt());
			r.i(me.diamonds);
			if (s == null) {
				r.b(0);
			} else {
				r.b(1).i(s[0]).i(s[1]).i(s[2]).b(0);
			}
			break;
		}
		case 10038: { // buy with diamonds: the item comes as a diamond-mall reward
			int[] s = shop.get(q.readInt());
			boolean ok = s != null && s[0] == q.readInt() && me.diamonds >= s[2];
			replies.add(frame(10038, seq, r.b(ok ? 1 : 0).bytes.toByteArray()));
			if (ok) {
				me.diamonds -= s[2];
				me.rewards.add(new int[] {8, 0, s[0], s[1]});
				replies.add(rewardFrame(me, 8, seq));
			}
			return false;
		}
		case 10083: {
			int t = now();
			Reply list = new Reply().b(promos.size());
			for (int[] p : promos) {
				list.b(p[0]).b(0).b(0).b(1).i(p[1]).i(p[2]).i(p[3]).i(p[3]).i(p[4]).i(0).str("").str("").str("").i(t)
						.i(t - 3600).i(t + 86400);
			}
			r.b(0).i(list.bytes.size()).raw(list.bytes.toByteArray()).b(promos.size());
			for (int[] p : promos) {
				r.i(p[0]).b(1).i(p[3]).i(p[5]);
			}
			r.i(t).i(me.diamonds).str("");
			break;
		}
		case 10084: { // 0 no such promotion, 102 over the limit, 10 not enough diamonds
			int id = q.readInt();
			int number = q.readInt();
			int[] p = null;
			for (int[] x : promos) {
				p = x[0] == id ? x : p;
			}
			int result = p == null ? 0 : p[5] + number > p[4] ? 102 : me.diamonds < p[3] * number ? 10 : 1;
			if (result != 1) {
				r.i(result).i(me.diamonds);
				break;
			}
			p[5] += number;
			me.diamonds -= p[3] * number;
			me.rewards.add(new int[] {7, 0, p[1], p[2] * number});
			r.i(1).i(id).i(number).i(me.diamonds).b(1);
			break;
		}
		// gold exchange, lottery, flip cards, boxes
		case 10033: { // kinds 0, 1 free once a day; 2 one paid, 3 ten paid
			q.readInt();
			int kind = q.readByte();
			today(me);
			int status;
			int gold = 0;
			if (kind == 0 || kind == 1) {
				status = (kind == 0 ? me.freeA : me.freeB) < EXCHANGE[6] ? 1 : 0;
				gold = EXCHANGE[kind];
			} else if (kind == 2 || kind == 3) {
				status = me.diamonds >= EXCHANGE[kind * 2 - 1] ? 1 : 0;
				gold = EXCHANGE[kind * 2 - 2];
			} else {
				status = 2;
			}
			r.b(kind).b(status);
			if (status == 1) {
				me.freeA += kind == 0 ? 1 : 0;
				me.freeB += kind == 1 ? 1 : 0;
				me.paid += kind == 2 ? 1 : kind == 3 ? 10 : 0;
				me.diamonds -= kind >= 2 ? EXCHANGE[kind * 2 - 1] : 0;
				me.gold += gold;
				r.i(gold).i(me.diamonds);
			}
			break;
		}
		case 10039: // lottery: tb_runelottery's one lottery, not cooling down
			r.i(now()).i(me.diamonds).i(now()).b(0).i(0).i(60).s(0);
			break;
		case 10040: { // draws of a lottery for diamonds: the prizes (runes) are fetched as reward 12
			q.readInt();
			q.readInt();
			int draws = q.readByte();
			int cost = LOTTERY_COST * draws;
			if (draws < 1 || me.diamonds < cost) {
				r.b(0).i(me.diamonds);
				break;
			}
			me.diamonds -= cost;
			me.rewards.add(new int[] {12, 0, runePrize, draws});
			r.b(1).i(me.diamonds).b(1).i(cost).b(0);
			break;
		}
		case 10043: // flip prices per number of open slots (0-6), and the slot costs
			r.i(me.diamonds).b(7);
			for (int k = 0; k <= 6; k++) {
				r.b(k).b(10 * (k + 1)).i(flipPrice(k));
			}
			r.b(6);
			for (int k = 0; k < 6; k++) {
				r.b(k).b(SLOT_COST_TYPE[k]).i(SLOT_COST[k]);
			}
			break;
		case 10044: { // flip: the next slot opened for the price of 10043's row n, refused without the diamonds
			q.readInt();
			int n = q.readByte();
			int price = flipPrice(Math.max(0, Math.min(n, 6)));
			boolean ok = me.diamonds >= price && me.slotsOpened < SLOT_COST.length;
			me.diamonds -= ok ? price : 0;
			me.slotsOpened += ok ? 1 : 0;
			r.b(ok ? 1 : 0).b(n).i(me.diamonds);
			break;
		}
		case 10080: { // open the next slot: 2 when all are open, 0 without the gold or diamonds
			q.readByte();
			int k = me.slotsOpened;
			if (k >= SLOT_COST.length) {
				r.b(2);
				break;
			}
			boolean ok = (SLOT_COST_TYPE[k] == 0 ? me.gold : me.diamonds) >= SLOT_COST[k];
			if (ok) {
				me.slotsOpened++;
				me.gold -= SLOT_COST_TYPE[k] == 0 ? SLOT_COST[k] : 0;
				me.diamonds -= SLOT_COST_TYPE[k] == 1 ? SLOT_COST[k] : 0;
			}
			r.b(ok ? 1 : 0).b(SLOT_COST_TYPE[k]).i(SLOT_COST[k]);
			break;
		}
		case 10030: { // a full box opens once; a box not full (or opened) is refused (2)
			q.readInt();
			int index = q.readByte();
			int[] box = index == 0 || index == 1 ? dailyBox(me, index) : null;
			if (box == null || box[0] < box[1]) {
				r.b(2);
				break;
			}
			me.marks.add("box" + index);
			replies.add(frame(10030, seq, r.b(1).i(box[2]).i(box[3]).bytes.toByteArray()));
			replies.add(frame(10029, seq, dailyRecords(me)));
			return false;
		}
		// pay: an order is made, never paid here
		case 10082: {
			int m = q.readByte();
			if (m < 0 || m >= RECHARGE.length) {
				r.b(0).str("\u65e0\u6b64\u5145\u503c\u9879");
				break;
			}
			String serial = "S" + me.id + "-" + (orders.size() + 1) + "-" + now();
			orders.put(serial, new int[] {me.id, m});
			r.b(1).str(serial).i(RECHARGE[m][1]).i(RECHARGE[m][2]);
			break;
		}
		// CDKEY: 0 unknown, -1 used, -3 its type already taken by this character
		case 10098: {
			String key = q.readString();
			int[] k = cdkeys.get(key);
			int code = k == null ? 0 : usedKeys.contains(key) ? -1 : me.marks.contains("cdkey" + k[0]) ? -3 : 1;
			if (code == 1) {
				usedKeys.add(key);
				me.marks.add("cdkey" + k[0]);
				me.rewards.add(new int[] {10, 0, k[1], k[2]});
			}
			r.i(code);
			break;
		}
		// achievements, daily check, events
		case 10027: { // achievements: the login reward of each new day (tb_daylogin id = day count) is done
			q.readInt();
			int today = LocalDateTime.now().getDayOfYear();
			if (me.loginDay != today) {
				me.loginDay = today;
				me.bounds.putIfAbsent(++me.loginDays, 1);
			}
			r.i(me.battles);
			for (Map.Entry<Integer, Integer> b : me.bounds.entrySet()) {
				r.i(b.getKey()).b(b.getValue());
			}
			break;
		}
		case 10028: { // claim an achievement: 1 done, 2 already claimed, 0 not done
			q.readInt();
			int id = q.readShort();
			Integer state = me.bounds.get(id);
			int flag = state == null ? 0 : state;
			r.b(flag).s(id);
			if (flag == 1) {
				me.bounds.put(id, 2);
				// tb_daylogin's first reward: item 4006, one
				r.i(4006).i(1).i(0).i(0);
			}
			break;
		}
		case 10086: { // daily check-in: the streak comes back as the first daily record (10029)
			int day = LocalDateTime.now().getDayOfYear();
			if (me.checkDay != day) {
				me.checkDay = day;
				me.checkins++;
			}
			replies.add(frame(10029, seq, dailyRecords(me)));
			break;
		}
		case 10122:
			me.marks.add("event" + q.readInt());
			break;
		case 10123:
			for (int k = 0; k < eventFlags.length; k++) {
				r.b(me.marks.contains("event" + k) ? 0 : eventFlags[k]);
			}
			break;
		// mail
		case 10066:
			r.raw(mailList(me).bytes.toByteArray());
			break;
		case 10068: {
			q.readInt();
			int id = q.readInt();
			me.mails.removeIf(m -> m.id == id);
			break;
		}
		case 10069: { // the attachment, given once
			q.readInt();
			int id = q.readInt();
			int[] items = new int[0];
			for (Mail m : me.mails) {
				if (m.id == id) {
					items = m.items;
					m.items = new int[0];
				}
			}
			r.i(id).b(items.length / 3);
			for (int v : items) {
				r.i(v);
			}
			break;
		}
		case 10087: // a guide step done (Tutorial)
			me.marks.add("guide" + q.readShort());
			return false;
		// chat: to everyone in the game, the sender too
		case 10061:
			q.readInt();
			q.readByte();
			pushAll(10061, new Reply().b(0).str(me.name).str(q.readString()), null);
			return false;
		// other players
		case 10054: { // position on a map (-1: left it), told to the others there
			q.readInt();
			int mapId = q.readInt();
			Reply moved = new Reply().i(me.id).b(mapId == -1 ? 0 : 1);
			List<Role> there = online(me, mapId == -1 ? me.mapId : mapId);
			me.mapId = mapId;
			if (mapId != -1) {
				me.tileX = q.readShort();
				me.tileY = q.readShort();
				moved.s(me.tileX).s(me.tileY);
			}
			for (Conn o : conns) {
				if (there.contains(o.role)) {
					send(o, frame(10054, 0, moved.bytes.toByteArray()));
				}
			}
			return false;
		}
		case 10071: { // entering a map: who else is there
			q.readInt();
			me.mapId = q.readInt();
			List<Role> there = online(me, me.mapId);
			r.b(there.size());
			for (Role p : there) {
				r.i(p.id);
			}
			break;
		}
		case 10057: {
			Role p = findRole(q.readInt());
			if (p == null) {
				return false;
			}
			entity(r, p);
			break;
		}
		case 10036: { // other characters to show on the map, at most the number asked for
			q.readInt();
			q.readShort();
			q.readShort();
			q.readShort();
			int wanted = q.readShort();
			List<Role> list = others(me);
			r.s(Math.min(wanted, list.size()));
			for (int k = 0; k < list.size() && k < wanted; k++) {
				entity(r, list.get(k));
			}
			break;
		}
		default:
			return false;
		}
		return true;
	}

	private byte[] updateFile(String name) throws IOException {
		if (updateDir == null || name.contains("..") || name.contains("/")) {
			return null;
		}
		File f = new File(updateDir, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	static String md5hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 255));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
