/*
 * Stand-in for the app's music server, which can't be had. It speaks the client's binary protocol
 * (as read off MusicProtocol) over HTTP on 127.0.0.1, serves a
 * small catalogue computed from the plain text files of a data folder (categories.txt, tracks.txt,
 * offers.txt, settings.properties), and serves the MP3 files of its mp3/ sub-folder from this
 * machine, with Content-Length and Range (206/416). The data files are read again for each request,
 * so edits apply at once. Host-side code, not part of the MIDlet.
 *
 * Run: java -cp <classes> stubs.MusicServer <port> <dataDir>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MusicServer implements HttpHandler
{
	static final int MAGIC = 0xAABB0100;
	/** Reply-header keyword; the client needs a non-empty one before it browses. */
	static final String KEY = "nmusic-session";
	private static final Pattern MP3_PATH = Pattern.compile("/a/(\\d+)\\.mp3");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final ExecutorService pool;
	private final File dataDir;
	private final String base;

	private MusicServer(HttpServer server, ExecutorService pool, File dataDir)
	{
		this.server = server;
		this.pool = pool;
		this.dataDir = dataDir;
		this.base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts listening on 127.0.0.1:port (0 picks a free port, see {@link #getPort()}). */
	public static MusicServer start(int port, File dataDir)
	{
		try
		{
			load(dataDir); // fail early on bad data
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
			// Several threads: an audio download read slowly by the client must not hold up protocol calls.
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "music-server");
				t.setDaemon(true);
				return t;
			});
			MusicServer m = new MusicServer(s, pool, dataDir);
			s.createContext("/", m);
			s.setExecutor(pool);
			s.start();
			return m;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args)
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		MusicServer m = start(port, dir);
		System.out.println("MusicServer listening on " + m.base + "/ (data " + dir.getAbsolutePath() + ")");
	}

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = readAll(ex.getRequestBody());
			if (body.length >= 4 && ((body[0] & 255) << 24 | (body[1] & 255) << 16 | (body[2] & 255) << 8 | (body[3] & 255)) == MAGIC)
			{
				byte[] reply = answer(body);
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
			}
			else
			{
				serveMp3(ex);
			}
		}
		catch (Exception e)
		{
			System.err.println("MusicServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
			byte[] msg = ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
			try
			{
				ex.sendResponseHeaders(500, msg.length);
				ex.getResponseBody().write(msg);
			}
			catch (IOException ignored)
			{
				// headers were already sent, or the client went away
			}
		}
		finally
		{
			ex.close();
		}
	}

	// ---------------------------------------------------------------- protocol

	/** Parses the request envelope, answers each inner request, and returns the whole reply. */
	byte[] answer(byte[] body) throws IOException
	{
		Data d = load(dataDir);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readInt(); // magic
		in.readInt(); // version 5
		in.readInt(); // 0
		in.readUTF(); // notice (session string echoed by the client)
		in.readUTF(); // "j2me"
		in.readUTF(); // "J2:<platform>"
		in.readInt(); // 1
		int left = in.readInt();
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blocks);
		StringBuilder log = new StringBuilder();
		while (left >= 4 && in.available() >= 4)
		{
			int len = in.readInt();
			left -= 4;
			if (len < 4 || len > left || len > in.available())
				break;
			byte[] req = new byte[len];
			in.readFully(req);
			left -= len;
			DataInputStream r = new DataInputStream(new ByteArrayInputStream(req));
			int type = r.readInt();
			log.append(' ').append(type);
			try
			{
				answerOne(type, r, d, out);
			}
			catch (IOException e)
			{
				log.append("(bad: ").append(e).append(')');
			}
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(reply);
		w.writeInt(MAGIC);
		w.writeInt(5);
		w.writeInt(0); // compFlag: plain
		w.writeUTF(KEY);
		w.writeInt(blocks.size()); // decompSize (ignored when plain)
		w.writeInt(blocks.size()); // dataLen (ignored when plain)
		blocks.writeTo(w);
		System.err.println("MusicServer: requests" + log + " -> " + reply.size() + " bytes");
		return reply.toByteArray();
	}

	private void answerOne(int type, DataInputStream r, Data d, DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case 2: // hello: "nmusic", int, short w, short h
			{
				String notice = d.settings.getProperty("newVersion", "").trim();
				if (notice.length() > 0)
				{
					Block b = new Block(102);
					b.writeInt(1); // flag 1: the string is the new-version notice, not a session string
					b.writeUTF(notice);
					b.to(out);
				}
				int code = Integer.parseInt(d.settings.getProperty("status.code", "0").trim());
				if (code > 0)
				{
					Block b = new Block(200);
					b.writeInt(code);
					b.writeUTF(d.settings.getProperty("status.text", ""));
					b.to(out);
				}
				break;
			}
			case 9: // offers: UTF name
			{
				Block b = new Block(9);
				if (d.offers.isEmpty())
				{
					b.writeByte(0);
				}
				else
				{
					b.writeByte(1);
					b.writeInt(d.offers.size());
					for (String o : d.offers)
					{
						b.writeByte(1); // kind 1 = text item
						b.writeUTF(o);
					}
				}
				b.to(out);
				break;
			}
			case 500: // category tree: "nmusic", byte
			{
				Block b = new Block(500);
				b.writeByte(0);
				b.writeInt(d.cats.size());
				for (Cat c : d.cats)
					row(b, c.id, c.name, c.desc, 1, c.parent);
				b.to(out);
				break;
			}
			case 505: // tracks of a category: "nmusic", byte, int categoryId
			{
				r.readUTF();
				r.readByte();
				int id = r.readInt();
				List<Song> list = new ArrayList<Song>();
				for (Song s : d.songs)
					if (s.cat == id)
						list.add(s);
				Block b = new Block(505);
				b.writeByte(0);
				b.writeInt(id); // xcode: echo of the asked id
				b.writeInt(list.size());
				for (Song s : list)
					row(b, s.id, s.title, s.singer, 0, id);
				b.to(out);
				Cat c = d.cat(id);
				if (c != null && c.sms)
				{
					Block m = new Block(506);
					m.writeInt(id);
					m.writeUTF(fill(d.settings.getProperty("sms.prompt", ""), c));
					m.writeUTF(fill(d.settings.getProperty("sms.phone", ""), c));
					m.writeUTF(fill(d.settings.getProperty("sms.message", ""), c));
					m.to(out);
				}
				break;
			}
			case 503: // one track: "nmusic", int id
			{
				r.readUTF();
				Song s = d.song(r.readInt());
				if (s != null)
				{
					Block b = new Block(503);
					track(b, s);
					b.to(out);
				}
				break;
			}
			case 502: // tracks by id: "nmusic", short n, n x int
			{
				r.readUTF();
				int n = r.readUnsignedShort();
				List<Song> list = new ArrayList<Song>();
				for (int i = 0; i < n; i++)
				{
					Song s = d.song(r.readInt());
					if (s != null)
						list.add(s);
				}
				Block b = new Block(502);
				b.writeInt(list.size());
				for (Song s : list)
					track(b, s);
				b.to(out);
				break;
			}
			case 504: // search: "nmusic", UTF query, byte mode (0 title, 1 singer), int windowStart, int windowEnd
			{
				r.readUTF();
				String q = fold(r.readUTF().trim());
				int mode = r.readByte();
				int start = r.readInt();
				int end = r.readInt();
				List<Song> hits = new ArrayList<Song>();
				for (Song s : d.songs)
					if (fold(mode == 1 ? s.singer : s.title).contains(q))
						hits.add(s);
				int from = Math.max(0, start);
				int to = Math.min(hits.size(), end);
				Block b = new Block(504);
				b.writeInt(hits.size());
				b.writeInt(start);
				b.writeInt(end);
				b.writeInt(Math.max(0, to - from));
				for (int i = from; i < to; i++)
				{
					Song s = hits.get(i);
					row(b, s.id, s.title, s.singer, 0, s.cat);
				}
				b.to(out);
				break;
			}
			default:
				break; // other request types get no answer
		}
	}

	/** A Category record: int id, UTF name, UTF description, byte type, int parentId. */
	private static void row(DataOutputStream w, int id, String name, String desc, int type, int parent) throws IOException
	{
		w.writeInt(id);
		w.writeUTF(name);
		w.writeUTF(desc);
		w.writeByte(type);
		w.writeInt(parent);
	}

	/** A Track record: int id, UTF artist (= lyrics), UTF title, UTF album (= performer), UTF path. */
	private void track(DataOutputStream w, Song s) throws IOException
	{
		w.writeInt(s.id);
		w.writeUTF(s.lyrics);
		w.writeUTF(s.title);
		w.writeUTF(s.singer);
		w.writeUTF(base + "/a/" + s.id + ".mp3");
	}

	private static String fill(String text, Cat c)
	{
		return text.replace("{id}", String.valueOf(c.id)).replace("{name}", c.name);
	}

	/** Lower case without accents, for matching ("Tình" and "tinh" are equal, so are "Đ" and "d"). */
	static String fold(String s)
	{
		s = s.toLowerCase(Locale.ROOT).replace('đ', 'd');
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/** One reply block, [int 4 + payload length][int type][payload], written out by {@link #to}. */
	private static final class Block extends DataOutputStream
	{
		private final int type;

		Block(int type)
		{
			super(new ByteArrayOutputStream());
			this.type = type;
		}

		void to(DataOutputStream w) throws IOException
		{
			ByteArrayOutputStream payload = (ByteArrayOutputStream) out;
			w.writeInt(4 + payload.size());
			w.writeInt(type);
			payload.writeTo(w);
		}
	}

	// ---------------------------------------------------------------- MP3 files

	private void serveMp3(HttpExchange ex) throws IOException
	{
		Matcher m = MP3_PATH.matcher(ex.getRequestURI().getPath());
		Song s = m.matches() ? load(dataDir).song(Integer.parseInt(m.group(1))) : null;
		File f = s == null ? null : new File(new File(dataDir, "mp3"), s.file);
		if (f == null || !f.isFile())
		{
			byte[] msg = "not found\n".getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(404, msg.length);
			ex.getResponseBody().write(msg);
			return;
		}
		long size = f.length();
		long from = 0;
		long last = size - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher rm = range == null ? null : RANGE.matcher(range.trim());
		if (rm != null && rm.matches())
		{
			from = Long.parseLong(rm.group(1));
			if (rm.group(2).length() > 0)
				last = Math.min(last, Long.parseLong(rm.group(2)));
			if (from >= size || from > last)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				ex.sendResponseHeaders(416, -1);
				System.err.println("MusicServer: " + ex.getRequestURI() + " " + range + " -> 416");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + last + "/" + size);
		}
		long len = last - from + 1;
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, len);
		System.err.println("MusicServer: " + ex.getRequestURI() + (range == null ? "" : " " + range) + " -> " + code + ", " + len + " bytes");
		try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
		{
			raf.seek(from);
			OutputStream o = ex.getResponseBody();
			byte[] buf = new byte[4096];
			while (len > 0)
			{
				int n = raf.read(buf, 0, (int) Math.min(buf.length, len));
				if (n < 0)
					break;
				o.write(buf, 0, n);
				len -= n;
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	// ---------------------------------------------------------------- data files

	static final class Cat
	{
		int id, parent;
		String name, desc;
		boolean sms;
	}

	static final class Song
	{
		int id, cat;
		String file, title, singer, lyrics;
	}

	static final class Data
	{
		final List<Cat> cats = new ArrayList<Cat>();
		final List<Song> songs = new ArrayList<Song>();
		final List<String> offers = new ArrayList<String>();
		final Properties settings = new Properties();

		Cat cat(int id)
		{
			for (Cat c : cats)
				if (c.id == id)
					return c;
			return null;
		}

		Song song(int id)
		{
			for (Song s : songs)
				if (s.id == id)
					return s;
			return null;
		}
	}

	static Data load(File dir) throws IOException
	{
		Data d = new Data();
		for (String[] f : rows(new File(dir, "categories.txt"), 4))
		{
			Cat c = new Cat();
			c.id = Integer.parseInt(f[0]);
			c.parent = Integer.parseInt(f[1]);
			c.name = f[2];
			c.desc = f[3];
			c.sms = f.length > 4 && f[4].toLowerCase(Locale.ROOT).contains("sms");
			d.cats.add(c);
		}
		for (String[] f : rows(new File(dir, "tracks.txt"), 5))
		{
			Song s = new Song();
			s.id = Integer.parseInt(f[0]);
			s.cat = Integer.parseInt(f[1]);
			s.file = f[2];
			s.title = f[3];
			s.singer = f[4];
			s.lyrics = f.length > 5 ? f[5].replace("\\n", "\n") : "";
			d.songs.add(s);
		}
		for (String line : lines(new File(dir, "offers.txt")))
			d.offers.add(line);
		try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "settings.properties")), StandardCharsets.UTF_8))
		{
			d.settings.load(r);
		}
		return d;
	}

	/** The non-blank, non-comment lines of a UTF-8 text file, trimmed. */
	private static List<String> lines(File f) throws IOException
	{
		List<String> out = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					out.add(line);
			}
		}
		return out;
	}

	/** Lines split at '|', fields trimmed; at least min fields each. */
	private static List<String[]> rows(File f, int min) throws IOException
	{
		List<String[]> out = new ArrayList<String[]>();
		for (String line : lines(f))
		{
			String[] fields = line.split("\\|", -1);
			for (int i = 0; i < fields.length; i++)
				fields[i] = fields[i].trim();
			if (fields.length < min)
				throw new IOException(f.getName() + ": fewer than " + min + " fields in: " + line);
			out.add(fields);
		}
		return out;
	}
}
