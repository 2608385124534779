package app.collections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.model.Info;
import app.reader.FrameBuffer;
import app.store.RmsStore;
import app.ui3.ItemList;

/**
 * Helpers of the script engine: attribute parsing, WML format masks, the stored accounts and
 * global values (RMS), the service status keys, the safe-param encoding and the URL steps of
 * PageLoader.
 */
public final class AttributeUtil {
	public static String statusGo = "GO";
	public static String statusPost = "POST";
	public static String statusError = "ERROR";
	public static String secretKey = "PaySecret";

	public static String lastValue;
	public static int counter;

	// carrier WAP gateway used in gateway mode; the real host goes in X-Online-Host
	private static String gateway = "wapgateway.example:80";

	private static Hashtable storedValues;

	public static int parseInt(String value) {
		return FrameBuffer.parseIntSafe(value);
	}

	public static boolean parseBool(String value) {
		return FrameBuffer.parseBoolean(value);
	}

	/**
	 * Never null: a null text gives no parts, "a;;b" gives "a", "" and "b".
	 */
	public static String[] split(String text, char separator, int capacity) {
		if (text == null) {
			return new String[0];
		}
		ItemList parts = new ItemList(capacity);
		int start = 0;
		int index;
		while ((index = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, index));
			start = index + 1;
		}
		parts.add(text.substring(start));
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) parts.get(i);
		}
		return result;
	}

	/**
	 * TextField constraints for a WML format mask: NUMERIC (2) when it allows digits only, else ANY (0).
	 */
	public static int parseFormat(String format) {
		if (format == null || format.length() == 0) {
			return 0;
		}
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c != 'N' && c != '*' && (c < '1' || c > '9')) {
				return 0;
			}
		}
		return 2;
	}

	/**
	 * WML format mask: A/a letter or symbol (upper/lower), N digit, X/x any character (upper/lower),
	 * M/m any character, \c the character c; a last code may take a count, "*f" (any number) or "nf"
	 * (up to n).
	 */
	public static boolean matchesFormat(String format, String value) {
		if (format == null) {
			return true;
		}
		if (value == null) {
			value = "";
		}
		int v = 0;
		int f = 0;
		while (f < format.length()) {
			char c = format.charAt(f++);
			if (c == '*' || (c >= '1' && c <= '9')) {
				if (f >= format.length()) {
					return false;
				}
				int max = c == '*' ? Integer.MAX_VALUE : c - '0';
				char code = format.charAt(f++);
				for (int n = 0; n < max && v < value.length() && matchesCode(code, value.charAt(v)); n++) {
					v++;
				}
			} else if (c == '\\') {
				if (f >= format.length() || v >= value.length() || value.charAt(v) != format.charAt(f)) {
					return false;
				}
				f++;
				v++;
			} else {
				if (v >= value.length() || !matchesCode(c, value.charAt(v))) {
					return false;
				}
				v++;
			}
		}
		return v == value.length();
	}

	private static boolean matchesCode(char code, char c) {
		switch (code) {
			case 'A':
				return !Character.isDigit(c) && !Character.isLowerCase(c);
			case 'a':
				return !Character.isDigit(c) && !Character.isUpperCase(c);
			case 'N':
				return Character.isDigit(c);
			case 'X':
				return !Character.isLowerCase(c);
			case 'x':
				return !Character.isUpperCase(c);
			case 'M':
			case 'm':
				return true;
			default:
				return code == c;
		}
	}

	public static boolean isIdentStart(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	public static boolean isIdentPart(int c) {
		return isIdentStart(c) || (c >= '0' && c <= '9');
	}

	/**
	 * The accounts of one group, kept in the RMS store "info" + group; never null.
	 */
	public static ItemList loadInfoList(String group) {
		ItemList list = new ItemList();
		byte[] data = readStore("info" + group);
		if (data == null) {
			return list;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int n = in.readInt(); n > 0; n--) {
				Info info = new Info();
				info.key = readString(in);
				info.value = readString(in);
				info.type = readString(in);
				info.description = readString(in);
				list.add(info);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static void saveInfoList(String group, ItemList list) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				Info info = (Info) list.get(i);
				writeString(out, info.key);
				writeString(out, info.value);
				writeString(out, info.type);
				writeString(out, info.description);
			}
			writeStore("info" + group, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Global values (RMS store "globals"): null when the name was never defined.
	 */
	public static String getStoredValue(String name) {
		return name == null ? null : (String) storedValues().get(name);
	}

	/**
	 * False when the name was never defined; otherwise the value is set and stored.
	 */
	public static boolean setStoredValue(String name, String value) {
		if (getStoredValue(name) == null) {
			return false;
		}
		storedValues().put(name, value == null ? "null" : value);
		saveStoredValues();
		return true;
	}

	/**
	 * Defines a global with its default value; a value stored before is kept.
	 */
	public static void defineStoredValue(String name, String value) {
		if (name != null && getStoredValue(name) == null) {
			storedValues().put(name, value == null ? "null" : value);
			saveStoredValues();
		}
	}

	private static Hashtable storedValues() {
		if (storedValues == null) {
			storedValues = new Hashtable();
			byte[] data = readStore("globals");
			if (data != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					for (int n = in.readInt(); n > 0; n--) {
						String name = in.readUTF();
						storedValues.put(name, in.readUTF());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return storedValues;
	}

	private static void saveStoredValues() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(storedValues.size());
			for (Enumeration e = storedValues.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				out.writeUTF(name);
				out.writeUTF((String) storedValues.get(name));
			}
			writeStore("globals", bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readStore(String name) {
		RmsStore store = new RmsStore(name);
		byte[] data = store.read();
		store.close();
		return data;
	}

	private static void writeStore(String name, byte[] data) {
		RmsStore store = new RmsStore(name);
		store.write(data);
		store.close();
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	// safe="true" values: the UTF-8 bytes XOR the UTF-8 bytes of the key (repeated), written as
	// uppercase hex, two digits a byte; decrypt reverses it.
	public static String encrypt(String key, String value) throws Exception {
		byte[] data = xor(key, value.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append("0123456789ABCDEF".charAt((data[i] >> 4) & 0xf));
			sb.append("0123456789ABCDEF".charAt(data[i] & 0xf));
		}
		return sb.toString();
	}

	public static String decrypt(String key, String value) throws Exception {
		byte[] data = new byte[value.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(xor(key, data), "UTF-8");
	}

	private static byte[] xor(String key, byte[] data) throws IOException {
		byte[] k = key.getBytes("UTF-8");
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[i % k.length];
		}
		return data;
	}

	/**
	 * "&amp;" in a markup URL stands for '&'.
	 */
	public static String unescapeAmpersands(String url) {
		return FrameBuffer.replaceAll(url, "&amp;", "&");
	}

	/**
	 * "http://host:port/path" gives "host:port".
	 */
	public static String extractHost(String url) {
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = url.indexOf('/', start);
		return end < 0 ? url.substring(start) : url.substring(start, end);
	}

	/**
	 * The same URL addressed to the gateway, which reads the real host from X-Online-Host.
	 */
	public static String stripHost(String url) {
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = url.indexOf('/', start);
		return "http://" + gateway + (end < 0 ? "/" : url.substring(end));
	}

	public static String normalizeUrl(String url) {
		url = url.trim();
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		return FrameBuffer.replaceAll(url, " ", "%20");
	}

	/**
	 * The whole body. An empty body is null, except raw (a remote post's text), where it is an
	 * empty answer.
	 */
	public static byte[] readBytes(DataInputStream in, boolean raw) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		if (out.size() == 0 && !raw) {
			return null;
		}
		return out.toByteArray();
	}
}
