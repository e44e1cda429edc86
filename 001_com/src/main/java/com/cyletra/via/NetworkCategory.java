/*
 * Lists the network trust categories, each tied to the string resource used to display it.
 */
package com.cyletra.via;

public enum NetworkCategory {
	UNDEFINED(R.string.network_category_detection),
	UNKNOWN(R.string.network_category_unknown),
	TRUSTED(R.string.network_category_trusted),
	UNTRUSTED(R.string.network_category_untrusted),
	NO_CONNECTIVITY(R.string.network_category_no_connectivity);

	private final int strRid;

	private NetworkCategory(int strRid) {
		this.strRid = strRid;
	}

	public int getStringRid() {
		return strRid;
	}
}
