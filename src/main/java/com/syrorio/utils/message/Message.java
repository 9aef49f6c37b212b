package com.syrorio.utils.message;

import java.util.ArrayList;

/**
 * A message: an int type plus an ordered list of values. Each value keeps its boxed type (Integer,
 * Long, Boolean, Double, String, byte[] or null) through MessageUtils, MessageWriter and
 * MessageReader.
 */
public class Message {

	int type;
	/**
	 * Values are kept in append order. Their index is their position on the wire.
	 */
	ArrayList values = new ArrayList();

	public Message() {
		this(0);
	}

	public Message(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** the number of values */
	public int length() {
		return values.size();
	}

	public Object get(int i) {
		Object o = values.get(i);
		// A Ref's bytes belong to the caller and may already have changed, so they are never
		// handed out.
		if (o instanceof Ref) throw new UnsupportedOperationException("value "+i+" was appended by reference and can only be written");
		return o;
	}

	public int getAsInt(int i) {
		// Any Number is accepted, and a Long or Double is narrowed. A null value throws
		// NullPointerException.
		return ((Number)get(i)).intValue();
	}

	public long getAsLong(int i) {
		return ((Number)get(i)).longValue();
	}

	public double getAsDouble(int i) {
		return ((Number)get(i)).doubleValue();
	}

	public boolean getAsBoolean(int i) {
		return ((Boolean)get(i)).booleanValue();
	}

	public String getAsString(int i) {
		return (String)get(i);
	}

	public void append(int i) {
		values.add(Integer.valueOf(i));
	}

	public void append(long l) {
		values.add(Long.valueOf(l));
	}

	/** a Long that may be null */
	public void append(Long l) {
		// A null is stored as a null value, written with tag 0.
		values.add(l);
	}

	public void append(double d) {
		values.add(Double.valueOf(d));
	}

	public void append(boolean b) {
		values.add(Boolean.valueOf(b));
	}

	public void append(String s) {
		values.add(s);
	}

	public void append(byte[] b) {
		// The array is stored, not copied: later changes to b show up when the message is written.
		values.add(b);
	}

	/** appends a copy of len bytes of b from off */
	public void append(byte[] b, int off, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		values.add(copy);
	}

	/**
	 * Appends len bytes of buf from off without copying them: they are read only when the message
	 * is turned into bytes, so buf must not change before then. get() refuses this value.
	 */
	public void appendRef_WARNING_NO_GETS(byte[] buf, int off, int len) {
		values.add(new Ref(buf, off, len));
	}

	/** appends all values of m */
	public void appendAll(Message m) {
		// Only the references are copied, so byte arrays and Refs are shared with m.
		values.addAll(m.values);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer().append(type).append('[');
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) sb.append(", ");
			Object o = values.get(i);
			// Arrays are shown by length only, never by content.
			if (o instanceof byte[]) sb.append("byte[").append(((byte[])o).length).append(']');
			else if (o instanceof Ref) sb.append("byte[").append(((Ref)o).len).append(']');
			else if (o instanceof String) sb.append('"').append(o).append('"');
			else sb.append(o);
		}
		return sb.append(']').toString();
	}

	/** a slice of a caller's buffer, see appendRef_WARNING_NO_GETS */
	static class Ref {
		byte[] buf;
		int off;
		int len;

		Ref(byte[] buf, int off, int len) {
			this.buf = buf;
			this.off = off;
			this.len = len;
		}
	}
}
