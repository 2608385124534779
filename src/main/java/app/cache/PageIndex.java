/*
 * Parses and rewrites a binary page index: a count of entries, each a type byte and an int offset,
 * where type 1 is followed by a header block and type 2 by a groups block. A singleton is built
 * from the stream or byte array given to the first getInstance call, and later arguments are
 * ignored. Parsing puts the header results and much of the group data in static fields, so static
 * methods such as parseLinks, getSearchUrl and getGroupNames see data only after that first call.
 * toBytes writes the entries back in the format they were read in.
 */
package app.cache;

import app.ui3.ItemList;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PageIndex {

	private int entryCount;

	/**
	 * Type of each top-level entry, parallel to offsets; types other than 1 and 2 carry no body
	 * after the offset.
	 */
	private byte[] entryTypes;

	private int[] offsets;

	private int headerCount;

	private byte[] headerTypes;

	private String[] headerValues;

	/**
	 * Value of header type 1; UrlUtil drops a leading '&' before appending it to a url.
	 */
	private static String cmParam;

	private static String searchUrl;

	private static int searchMode = 0;

	/**
	 * The static group fields are shared with the static lookup methods, while groupOffsets and
	 * groupSizes belong to the instance.
	 */
	private static int groupCount;

	private static byte[] groupTypes;

	private int[] groupOffsets;

	private static String[] groupNames;

	private int[] groupSizes;

	/**
	 * Per group, the Link entries read as a role type byte and a tag#value text.
	 */
	private static ItemList[] groupLinks;

	private static PageIndex instance;

	/**
	 * Only the first call of either overload parses; a later call returns the existing index
	 * unchanged.
	 */
	public static PageIndex getInstance(DataInputStream stream) {
		if (instance == null) {
			instance = new PageIndex(stream);
		}
		return instance;
	}

	public static PageIndex getInstance(byte[] bytes) {
		if (instance == null) {
			instance = new PageIndex(bytes);
		}
		return instance;
	}

	/**
	 * Read errors are printed and leave the fields filled up to the point of failure.
	 */
	private PageIndex(DataInputStream in) {
		try {
			readFrom(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private PageIndex(byte[] bytes) {
		ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
		DataInputStream dIn = new DataInputStream(bIn);
		try {
			readFrom(dIn);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (dIn != null) {
					dIn.close();
				}
				if (bIn != null) {
					bIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Header and group data live in single fields, so a second entry of type 1 or 2 replaces the
	 * earlier block.
	 */
	private void readFrom(DataInputStream stream) throws IOException {
		entryCount = stream.readInt();
		entryTypes = new byte[entryCount];
		offsets = new int[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entryTypes[i] = stream.readByte();
			offsets[i] = stream.readInt();
			if (entryTypes[i] == 1) {
				readHeader(stream);
			} else if (entryTypes[i] == 2) {
				readGroups(stream);
			}
		}
	}

	/**
	 * Each group holds a type byte, an offset int, a UTF name and a link count, then that many
	 * pairs of role byte and UTF text, kept as text Links.
	 */
	private void readGroups(DataInputStream stream) throws IOException {
		groupCount = stream.readInt();
		groupTypes = new byte[groupCount];
		groupOffsets = new int[groupCount];
		groupNames = new String[groupCount];
		groupSizes = new int[groupCount];
		groupLinks = new ItemList[groupCount];
		for (int i = 0; i < groupCount; i++) {
			groupLinks[i] = new ItemList();
			groupTypes[i] = stream.readByte();
			groupOffsets[i] = stream.readInt();
			groupNames[i] = stream.readUTF();
			groupSizes[i] = stream.readInt();
			for (int j = 0; j < groupSizes[i]; j++) {
				byte linkType = stream.readByte();
				String linkValue = stream.readUTF();
				Link link = new Link(linkType, linkValue);
				groupLinks[i].addElement(link);
			}
		}
	}

	/**
	 * Header type 1 sets cmParam, 2 searchUrl, 3 searchMode; a non-numeric mode becomes 3.
	 * Other types are kept only in headerValues.
	 */
	private void readHeader(DataInputStream stream) throws IOException {
		headerCount = stream.readInt();
		headerTypes = new byte[headerCount];
		headerValues = new String[headerCount];
		for (int i = 0; i < headerCount; i++) {
			headerTypes[i] = stream.readByte();
			headerValues[i] = stream.readUTF();
			if (1 == headerTypes[i]) {
				cmParam = headerValues[i];
			} else if (2 == headerTypes[i]) {
				searchUrl = headerValues[i];
			} else if (3 == headerTypes[i]) {
				try {
					searchMode = Integer.parseInt(headerValues[i]);
				} catch (NumberFormatException e) {
					searchMode = 3;
				}
			}
		}
	}

	/**
	 * Because result is taken in the finally block, an IOException still returns the bytes written
	 * so far.
	 */
	public final byte[] toBytes() {
		byte[] result = null;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			dOut.writeInt(entryCount);
			for (int i = 0; i < entryCount; i++) {
				dOut.writeByte(entryTypes[i]);
				dOut.writeInt(offsets[i]);
				if (entryTypes[i] == 1) {
					writeHeader(dOut);
				} else if (entryTypes[i] == 2) {
					writeGroups(dOut);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			result = bOut.toByteArray();
			try {
				if (dOut != null) {
					dOut.close();
				}
				if (bOut != null) {
					bOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Writes groupSizes[i] and then the list's actual elements; the two agree because readGroups
	 * added exactly that many.
	 */
	private void writeGroups(DataOutputStream stream) throws IOException {
		stream.writeInt(groupCount);
		for (int i = 0; i < groupCount; i++) {
			stream.writeByte(groupTypes[i]);
			stream.writeInt(groupOffsets[i]);
			stream.writeUTF(groupNames[i]);
			stream.writeInt(groupSizes[i]);
			ItemList list = groupLinks[i];
			int size = list.size();
			for (int j = 0; j < size; j++) {
				Link link = (Link) list.elementAt(j);
				byte linkType = link.getType();
				String linkText = link.getText();
				stream.writeByte(linkType);
				stream.writeUTF(linkText);
			}
		}
	}

	private void writeHeader(DataOutputStream stream) throws IOException {
		stream.writeInt(headerCount);
		for (int i = 0; i < headerCount; i++) {
			stream.writeByte(headerTypes[i]);
			stream.writeUTF(headerValues[i]);
		}
	}

	/**
	 * Picks the last group whose name occurs in url and returns null when none does, including
	 * before any index is loaded. Role types map as 1 previous, 2 next, 3 left list and 4 right
	 * list. Any exception is printed and the partly filled result is returned, with both lists
	 * still unset.
	 */
	public static PageLinks parseLinks(String url) {
		PageLinks links = new PageLinks();
		try {
			int matchingGroup = -1;
			for (int i = 0; i < groupCount; i++) {
				if (-1 != url.indexOf(groupNames[i])) {
					matchingGroup = i;
				}
			}
			if (-1 == matchingGroup) {
				return null;
			}
			ItemList leftList = new ItemList();
			ItemList rightList = new ItemList();
			ItemList group = groupLinks[matchingGroup];
			int count = group.size();
			for (int i = 0; i < count; i++) {
				Link link = (Link) group.elementAt(i);
				byte type = link.getType();
				String text = link.getText();
				if (1 == type) {
					links.setPrevLink(parseLink(text));
				} else if (2 == type) {
					links.setNextLink(parseLink(text));
				} else if (3 == type) {
					leftList.addElement(parseLink(text));
				} else if (4 == type) {
					// Role 4 text has the form tag#numbers,...,last: "img#10,20,30,x" gives Link
					// type 5 with coords {10,20,30}. Text without a comma, or with an unknown tag,
					// adds a null element.
					Link itemLink = null;
					int hashIdx = text.indexOf('#');
					String typeStr = text.substring(0, hashIdx);
					String attrs = text.substring(hashIdx + 1);
					if (-1 != attrs.indexOf(',')) {
						char sep = ',';
						int lastPos = 0;
						int foundPos = 0;
						Vector tokens = new Vector();
						// Splits at every comma; the remainder after the last comma is added after
						// the loop.
						for (; (foundPos = attrs.indexOf(sep, lastPos)) != -1; lastPos = foundPos + 1) {
							tokens.addElement(attrs.substring(lastPos,
									foundPos));
						}
						tokens.addElement(attrs.substring(lastPos));
						String[] parts = new String[tokens.size()];
						tokens.copyInto(parts);
						// the last token is not a number and is skipped
						int nums = parts.length - 1;
						int[] values = new int[nums];
						for (int j = 0; j < nums; j++) {
							values[j] = Integer.parseInt(parts[j]);
						}
						if ("a".equals(typeStr)) {
							itemLink = new Link((byte) 1, values);
						} else if ("input".equals(typeStr)) {
							itemLink = new Link((byte) 3, values);
						} else if ("anchor".equals(typeStr)) {
							itemLink = new Link((byte) 4, values);
						} else if ("img".equals(typeStr)) {
							itemLink = new Link((byte) 5, values);
						} else if ("t".equals(typeStr)) {
							itemLink = new Link((byte) 2, values);
						}
					}
					rightList.addElement(itemLink);
				}
			}
			links.setLeftLinks(leftList);
			links.setRightLinks(rightList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return links;
	}

	/**
	 * Splits at the first '#', so "a#foo" gives Link(1, "foo"). Tags map a to 1, t to 2, input to
	 * 3, anchor to 4 and img to 5; an unknown tag returns null, and a missing '#' throws
	 * StringIndexOutOfBoundsException.
	 */
	private static Link parseLink(String itemStr) {
		Link link = null;
		int hashIdx = itemStr.indexOf('#');
		String typeStr = itemStr.substring(0, hashIdx);
		String valueStr = itemStr.substring(hashIdx + 1);
		if ("a".equals(typeStr)) {
			link = new Link((byte) 1, valueStr);
		} else if ("input".equals(typeStr)) {
			link = new Link((byte) 3, valueStr);
		} else if ("anchor".equals(typeStr)) {
			link = new Link((byte) 4, valueStr);
		} else if ("img".equals(typeStr)) {
			link = new Link((byte) 5, valueStr);
		} else if ("t".equals(typeStr)) {
			link = new Link((byte) 2, valueStr);
		}
		return link;
	}

	public static String getCmParam() {
		return cmParam;
	}

	public static String getSearchUrl() {
		return searchUrl;
	}

	/**
	 * These return the static arrays themselves, which stay null until groups are read.
	 */
	public static String[] getGroupNames() {
		return groupNames;
	}

	public static byte[] getGroupTypes() {
		return groupTypes;
	}

	/**
	 * Returns the search mode from the index header (0..3); an out-of-range value becomes 3.
	 */
	public static int getSearchMode() {
		if (searchMode < 0 || searchMode > 3) {
			searchMode = 3;
		}
		return searchMode;
	}
}
