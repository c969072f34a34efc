/*
 * Stand-in for the game's servers, which cannot be had here: the game server (game channel), the
 * server-list server (resource channel) and the data-file update server (update channel), all in
 * one program on 127.0.0.1. It speaks the client's framing (engine.PacketData / SocketManager):
 * a client frame is an optional "cosMos", then len, type, seq, payload, CRC-32 and two zero bytes;
 * a reply is the same frame without the prefix. Accounts, characters and saves live in memory and
 * each reply is worked out from them and from the request's fields. The update channel serves the
 * files of a folder given to it. Run alone: GameServer PORT [UPDATE_DIR].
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class GameServer {
	static final byte[] MAGIC = "cosMos".getBytes(StandardCharsets.US_ASCII);
	static final int CHUNK = 2048;

	/** One character of an account. */
	static final class Role {
		int id;
		int slot;
		String name;
		byte[] save;
	}

	/** One game account. */
	static final class Account {
		String id;
		String password;
		final List<Role> roles = new ArrayList<Role>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final File updateDir;
	/** The client version the server asks for; a lower one is sent to {@link #updateUrl}. */
	public int latestVersion = 0;
	/** Where an older client downloads the new package; "url error" names no download. */
	public String updateUrl = "url error";
	int nextAccount = 1;
	int nextRole = 1001;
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

	public void stop() throws IOException {
		server.close();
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

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				Request r = readFrame(in);
				if (r == null) {
					return;
				}
				List<byte[]> replies = new ArrayList<byte[]>();
				synchronized (this) {
					handle(r, replies);
				}
				for (byte[] b : replies) {
					out.write(b);
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Reads one client frame, skipping the "cosMos" prefix; null at the end of the stream. */
	static Request readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		try {
			in.readFully(head);
		} catch (EOFException e) {
			return null;
		}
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

	/** A reply payload under construction. */
	static final class Reply {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Reply b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		Reply s(int v) throws IOException {
			out.writeShort(v);
			return this;
		}

		Reply i(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		Reply str(String v) throws IOException {
			byte[] b = v.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
			return this;
		}

		Reply raw(byte[] v) throws IOException {
			out.write(v);
			return this;
		}
	}

	private Role addRole(Account a, String name) {
		Role r = new Role();
		r.id = nextRole++;
		r.slot = a.roles.size();
		r.name = name;
		a.roles.add(r);
		return r;
	}

	private boolean nameTaken(String name) {
		for (Account a : accounts.values()) {
			for (Role r : a.roles) {
				if (r.name.equals(name)) {
					return true;
				}
			}
		}
		return false;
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
		for (Account a : accounts.values()) {
			for (Role r : a.roles) {
				if (r.id == roleId) {
					return r;
				}
			}
		}
		return null;
	}

	/** Works out the replies to one request from the server's state and the request's fields. */
	void handle(Request q, List<byte[]> replies) throws IOException {
		Reply r = new Reply();
		int type = q.type;
		switch (type) {
		case 1: // heartbeat: no answer, so a wait dialog is not completed by it
			return;
		case 10107: { // server list (resource channel)
			String host = "127.0.0.1:" + port();
			r.str("1,Local," + host).str("1,new");
			break;
		}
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
		case 10007: { // suggested character name
			q.readString();
			r.b(1).i(now()).str(freeName()).i(0);
			break;
		}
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
		case 10018: { // enter the game with a character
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
			r.b(found != null ? 1 : 0).i(found != null ? found.slot : 0);
			break;
		}
		case 10064: { // download the cloud save
			Account a = accounts.get(q.readString());
			Role role = a == null || a.roles.isEmpty() ? null : a.roles.get(a.roles.size() - 1);
			if (role == null || role.save == null) {
				r.b(0);
			} else {
				r.b(1).i(role.id).str(role.name).i(role.save.length).raw(role.save);
			}
			break;
		}
		case 10112: { // choose the save slot
			Account a = accounts.get(q.readString());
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
			return;
		}
		replies.add(frame(type, q.seq, r.bytes.toByteArray()));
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
