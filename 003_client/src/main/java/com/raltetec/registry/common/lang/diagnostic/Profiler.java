package com.raltetec.registry.common.lang.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * A per-thread tree of timed steps: start opens the root, enter opens a step under the innermost
 * open one, release closes the innermost open one, dump prints the tree and reset forgets it.
 */
public final class Profiler {
	private static final ThreadLocal<Entry> root = new ThreadLocal<Entry>();

	public static void start(String message) {
		root.set(new Entry(message));
	}

	public static void enter(String message) {
		Entry entry = root.get();
		if (entry != null) {
			entry.innermost().subEntries.add(new Entry(message));
		}
	}

	public static void release() {
		Entry entry = root.get();
		if (entry != null) {
			entry.innermost().endTime = System.currentTimeMillis();
		}
	}

	public static Entry getEntry() {
		return root.get();
	}

	public static void reset() {
		root.remove();
	}

	/** One line a step, its time and message; the first line starts with prefix, the others with indent. */
	public static String dump(String prefix, String indent) {
		Entry entry = root.get();
		if (entry == null) {
			return "";
		}
		StringBuilder buffer = new StringBuilder();
		entry.dump(buffer, prefix, indent, "");
		return buffer.toString();
	}

	public static final class Entry {
		private final String message;
		private final long startTime = System.currentTimeMillis();
		private long endTime = -1;
		private final List<Entry> subEntries = new ArrayList<Entry>();

		private Entry(String message) {
			this.message = message;
		}

		private Entry innermost() {
			Entry last = subEntries.isEmpty() ? null : subEntries.get(subEntries.size() - 1);
			return last != null && last.endTime < 0 ? last.innermost() : this;
		}

		private void dump(StringBuilder buffer, String prefix, String indent, String depth) {
			long end = endTime < 0 ? System.currentTimeMillis() : endTime;
			buffer.append(buffer.length() == 0 ? prefix : indent).append(depth)
					.append('[').append(end - startTime).append("ms] ").append(message).append('\n');
			for (Entry sub : subEntries) {
				sub.dump(buffer, prefix, indent, depth + "  ");
			}
		}
	}
}
