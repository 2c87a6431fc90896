/*
 * Shared constant: the tag that every helper passes to Android's Log calls.
 */
package com.renbetra.rainbowtail.common;

public interface RTConstant {
	static final String LOG_TAG = "Rainbowtail";
}
