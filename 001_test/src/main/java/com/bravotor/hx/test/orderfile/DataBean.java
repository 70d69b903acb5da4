package com.bravotor.hx.test.orderfile;

/**
 * One record of a sorted file: its date column as milliseconds, the whole line, and the index of the
 * small file it was read from.
 */
public class DataBean {
	private long time;

	private String content;

	private int fromWhich;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFromWhich() {
		return fromWhich;
	}

	public void setFromWhich(int fromWhich) {
		this.fromWhich = fromWhich;
	}
}
