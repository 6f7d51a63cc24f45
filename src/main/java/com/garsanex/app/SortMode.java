/*
 * Eight sort orders: name, size, date or type, each ascending or descending.
 */
package com.garsanex.app;

public enum SortMode {
	NAME_ASC,
	NAME_DESC,
	SIZE_ASC,
	SIZE_DESC,
	DATE_ASC,
	DATE_DESC,
	TYPE_ASC,
	TYPE_DESC,
}
