package host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PC suite, the desktop program that drives the phone over TCP: it builds
 * requests in the phone's wire format, sends them and decodes the replies. Tests use it; its main
 * sends one command to a running phone and prints the reply:
 * <pre>PcClient HOST PORT TYPE URI PROJECTIONS SELECTIONS ARGS</pre>
 * where PROJECTIONS is name:type,... (type 1 bytes, 2 int, 3 long, 4 text) and SELECTIONS and
 * ARGS are comma-separated; give - for an empty one.
 */
public class PcClient implements Closeable {

	public static final byte TYPE_BYTE = 1;
	public static final byte TYPE_INT = 2;
	public static final byte TYPE_LONG = 3;
	public static final byte TYPE_STRING = 4;

	/** One decoded reply. */
	public static class Reply {
		public int cmdId;
		public int error;
		/** Each element's fields: String, Integer, Long or byte[] by the field's type. */
		public List<List<Object>> elements = new ArrayList<List<Object>>();
		/** A file's bytes, for a file from the phone. */
		public byte[] file;

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("cmdId " + cmdId + ", error " + error);
			if (file != null) {
				text.append(", file of ").append(file.length).append(" bytes");
			}
			for (List<Object> element : elements) {
				text.append("\n ");
				for (Object field : element) {
					text.append(" | ").append(field instanceof byte[] ? ((byte[]) field).length + " bytes" : field);
				}
			}
			return text.toString();
		}
	}

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;

	public PcClient(String host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	/** A command with uri, projection (names with their types), selection and args. */
	public static byte[] command(int cmdId, int type, String uri, String[] projection, byte[] types,
			String[] selection, String[] args) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] uriBytes = text(uri);
		body.write(uriBytes.length);
		body.write(uriBytes, 0, uriBytes.length);
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		for (int i = 0; projection != null && i < projection.length; i++) {
			part.write(types[i]);
			field(part, text(projection[i]));
		}
		field(body, part.toByteArray());
		for (String[] list : new String[][] { selection, args }) {
			part.reset();
			for (int i = 0; list != null && i < list.length; i++) {
				field(part, text(list[i]));
			}
			field(body, part.toByteArray());
		}
		return packet(cmdId, type, body.toByteArray());
	}

	/** Command 5: a file to the phone. */
	public static byte[] fileToPhone(int cmdId, boolean overwrite, String path, byte[] content) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(overwrite ? 1 : 0);
		field(body, text(path));
		field(body, content);
		return packet(cmdId, 5, body.toByteArray());
	}

	/** Command 6: a file from the phone. */
	public static byte[] fileFromPhone(int cmdId, boolean overwrite, String path) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(overwrite ? 1 : 0);
		field(body, text(path));
		field(body, new byte[0]);
		return packet(cmdId, 6, body.toByteArray());
	}

	public void send(byte[] request) throws IOException {
		out.write(request);
		out.flush();
	}

	/** Reads one reply; a reply to command 6 without error holds the file. */
	public Reply read(boolean fileReply) throws IOException {
		Reply reply = new Reply();
		if (in.readByte() != '?') {
			throw new IOException("not a reply");
		}
		reply.cmdId = readInt();
		reply.error = in.readByte();
		if (fileReply && reply.error == 0) {
			reply.file = new byte[readInt()];
			in.readFully(reply.file);
		} else {
			int count = readInt();
			byte[] elements = new byte[readInt()];
			in.readFully(elements);
			List<Object> fields = new ArrayList<Object>();
			ByteBuffer buffer = ByteBuffer.wrap(elements).order(ByteOrder.LITTLE_ENDIAN);
			while (buffer.hasRemaining()) {
				byte type = buffer.get();
				byte[] content = new byte[buffer.getInt()];
				buffer.get(content);
				fields.add(decode(type, content));
			}
			for (int i = 0; i < count; i++) {
				int size = fields.size() / count;
				reply.elements.add(new ArrayList<Object>(fields.subList(i * size, (i + 1) * size)));
			}
		}
		if (in.readByte() != 0x7f) {
			throw new IOException("no end flag");
		}
		return reply;
	}

	/** Sends the request and reads its reply. */
	public Reply call(byte[] request) throws IOException {
		send(request);
		return read(request[5] == 6);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private static Object decode(byte type, byte[] content) {
		ByteBuffer value = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
		switch (type) {
		case TYPE_STRING:
			return new String(content, StandardCharsets.UTF_16LE);
		case TYPE_INT:
		case TYPE_LONG:
			return content.length == 8 ? (Object) value.getLong() : (Object) (content.length == 4 ? value.getInt() : 0);
		default:
			return content;
		}
	}

	private int readInt() throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static byte[] text(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
	}

	private static void field(ByteArrayOutputStream out, byte[] content) {
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(content.length).array(), 0, 4);
		out.write(content, 0, content.length);
	}

	private static byte[] packet(int cmdId, int type, byte[] body) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write('/');
		packet.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(cmdId).array(), 0, 4);
		packet.write(type);
		packet.write(body, 0, body.length);
		return packet.toByteArray();
	}

	private static String[] list(String arg) {
		return arg.isEmpty() || arg.equals("-") ? null : arg.split(",");
	}

	public static void main(String[] argv) throws IOException {
		if (argv.length < 7) {
			System.err.println("PcClient HOST PORT TYPE URI PROJECTIONS SELECTIONS ARGS");
			return;
		}
		String[] projection = list(argv[4]);
		byte[] types = new byte[projection == null ? 0 : projection.length];
		for (int i = 0; i < types.length; i++) {
			String[] nameType = projection[i].split(":");
			projection[i] = nameType[0];
			types[i] = Byte.parseByte(nameType[1]);
		}
		PcClient client = new PcClient(argv[0], Integer.parseInt(argv[1]));
		try {
			int type = Integer.parseInt(argv[2]);
			byte[] request = type == 6 ? fileFromPhone(1, false, list(argv[6])[0])
					: command(1, type, argv[3].equals("-") ? "" : argv[3], projection, types, list(argv[5]), list(argv[6]));
			System.out.println(client.call(request));
		} catch (EOFException e) {
			System.out.println("no reply");
		} finally {
			client.close();
		}
	}
}
