/*
 * Fixed set of five key/value slots for extra event parameters, each starting as "". put fills a
 * slot only when the index is 0 to 4 and both strings are non-empty. Getters return "" for an
 * out-of-range index, so callers can always read all five slots.
 */
package com.syteza.xlog.sdk;

public class ParamMap {
	private String[] keyArray = new String[5];
	private String[] valArray = new String[5];

	public ParamMap() {
		for (int i = 0; i < 5; ++i) {
			this.keyArray[i] = "";
			this.valArray[i] = "";
		}
	}

	public boolean put(int index, String key, String value) {
		if (index < 0 || index >= 5) {
			return false;
		}

		if ((null != key) && (!key.isEmpty()) && (null != value)
				&& (!value.isEmpty())) {
			this.keyArray[index] = key;
			this.valArray[index] = value;
			return true;
		} else {
			return false;
		}
	}

	public String getKey(int index) {
		if ((index < 0 || index >= 5)) {
			return "";
		}

		return this.keyArray[index];
	}

	public String getValue(int index) {
		if ((index < 0 || index >= 5)) {
			return "";
		}

		return this.valArray[index];
	}

}
