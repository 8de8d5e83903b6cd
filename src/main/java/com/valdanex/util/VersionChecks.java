/*
 * Returns one fixed drawable resource id; no version is checked.
 */
package com.valdanex.util;

import com.trane.pivot.R;

public class VersionChecks {

	public static int getNotificationIcon() {
		return R.drawable.pivot;
	}
}
