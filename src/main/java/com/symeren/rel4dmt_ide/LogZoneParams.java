package com.symeren.rel4dmt_ide;

/**
 * One open zone of a thread's TLog: its tag, and whether its entrance was logged (so that leaving
 * it logs the closing brace).
 */
class LogZoneParams
{
	boolean log_enterance;
	String log_tag;
}
