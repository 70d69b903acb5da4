/*
 * Orders DataBean objects ascending by time. As a raw Comparator, any other argument type prints a
 * stack trace and compares as equal.
 */
package com.bravotor.hx.test.orderfile;

import java.util.Comparator;

public class ListComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		try {
			DataBean obj1 = (DataBean) o1;
			DataBean obj2 = (DataBean) o2;
			if (obj1.getTime() > obj2.getTime()) {
				return 1;
			} else if (obj1.getTime() < obj2.getTime()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
