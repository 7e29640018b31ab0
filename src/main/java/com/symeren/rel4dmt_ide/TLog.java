/*
 * Per-thread, indented logging on top of android.util.Log. enter and leave bracket a code zone:
 * under the all_tls lock they find or create the calling thread's TLog, push or pop a
 * LogZoneParams and print an opening or closing brace, while v, i, d, w and e log one message
 * each. With UseCompatLog set, as it starts, tag and indentation come from the current call stack
 * through CompatLogEx rather than from the stored tag and tabs. All output ends in __log_raw.
 */
package com.symeren.rel4dmt_ide;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;

public class TLog {

	/**
	 * Each bit is 1 << level for __V through __E, so these masks can be OR-ed into suppress_bits;
	 * BitsEvery covers all five levels.
	 */
	static final int BitV = 0x1;
	static final int BitI = 0x2;
	static final int BitD = 0x4;
	static final int BitW = 0x8;
	static final int BitE = 0x10;
	static final int BitsLight = BitV | BitI;
	static final int BitsHeavy = BitD | BitW | BitE;
	static final int BitsEvery = 0x1F;

	// A set bit (1 << level) suppresses output of that level
	static int suppress_bits = 0;

	private static boolean UseCompatLog = true;

	static class Helper
	{
		private static final String ThisClassName = TLog.class.getName();
		/**
		 * Package prefix of this class, for example "com.symeren.rel4dmt_ide". Any frame whose
		 * class name starts with it counts as app code, including TLog's own frames.
		 */
		private static final String ThisPackageName = ThisClassName.substring(0, ThisClassName.lastIndexOf('.'));
		private static String GetSimpleClassName(String ClassName)
		{
			int Dot = ClassName.lastIndexOf('.');
			if (Dot < 0)
				return ClassName;
			return ClassName.substring(Dot + 1);
		}
		/**
		 * Index of the innermost frame whose class lies in the app package, or -1 if none does;
		 * frame 0 is the most recent call.
		 */
		private static int GetFirstPackageStack(StackTraceElement[] Elements)
		{
			for (int i = 0; i < Elements.length; i++)
			{
				String ElementClassName = Elements[i].getClassName();
				if (ElementClassName.startsWith(ThisPackageName))
					return i;
			}
			return -1;
		}
		/**
		 * Index of the outermost app-package frame, or -1; every later frame is outside the
		 * package.
		 */
		private static int GetFinalPackageStack(StackTraceElement[] Elements)
		{
			for (int i = Elements.length - 1; i >= 0; i--)
			{
				String ElementClassName = Elements[i].getClassName();
				if (ElementClassName.startsWith(ThisPackageName))
					return i;
			}
			return -1;
		}
	}

	long thread_id;
	private String tabs;

	private ArrayList<LogZoneParams> args = new ArrayList<LogZoneParams>();

	/**
	 * Keyed by thread id, and also the lock held around every read or change of a TLog's tabs and
	 * args.
	 */
	private static final LongSparseArray<TLog> all_tls = new LongSparseArray<TLog>();

	private TLog(long thread_id)
	{
		this.thread_id = thread_id;
		this.tabs = "";
	}

	private void __enter(String tag, boolean log_enterance)
	{
		LogZoneParams params = new LogZoneParams();
		params.log_enterance = log_enterance;
		params.log_tag = tag;
		this.args.add(params);
		tabs += "  ";
	}

	private void __leave()
	{
		args.remove(args.size() - 1);
		int tabs_len = tabs.length();
		if (tabs_len >= 2)
			tabs = tabs.substring(0, tabs_len - 2);
	}

	/**
	 * Tag of the innermost open zone; with no zone open, the method name of the first app-package
	 * frame, else the thread's description.
	 */
	private String __tag()
	{
		if (args.size() > 0)
		{
			return args.get(args.size() - 1).log_tag;
		}
		else
		{
			StackTraceElement[] Elements = (new Throwable()).getStackTrace();
			int iFirst = Helper.GetFirstPackageStack(Elements);
			if (iFirst >= 0)
				return Elements[iFirst].getMethodName();
			else
				return Thread.currentThread().toString();
		}
	}

	static void enter(String tag)
	{
		enter_ex(1, tag, true);
	}

	static void enter(String tag, boolean log_entrance)
	{
		enter_ex(1, tag, log_entrance);
	}

	/**
	 * NumForeSkips counts frames to pass over above CompatLogEx's caller; enter passes 1 so the
	 * tag names the code that called enter. The brace is logged before the push, so non-compat
	 * mode prints it at the outer indentation.
	 */
	static void enter_ex(int NumForeSkips, String tag, boolean log_entrance)
	{
		if (!Config.logging)
			return;
		long tid = Thread.currentThread().getId();
		synchronized (all_tls)
		{
			TLog tl = all_tls.get(tid);
			if (tl == null)
			{
				tl = new TLog(tid);
				all_tls.put(tid, tl);
			}
			if (log_entrance)
			{
				if (UseCompatLog)
				{
					CompatLogEx(NumForeSkips + 1, 1, "{");
				}
				else
				{
					__log_raw(1, tag, tl.tabs + "{");
				}
			}
			tl.__enter(tag, log_entrance);
		}
	}

	/**
	 * Each call must match an earlier enter on the same thread. The top zone is read before
	 * __leave pops it, because its log_enterance flag decides whether a closing brace is printed.
	 */
	static void leave()
	{
		if (!Config.logging)
			return;
		long tid = Thread.currentThread().getId();

		synchronized (all_tls)
		{
			TLog tl = all_tls.get(tid);

			if (tl != null)
			{
				LogZoneParams params = null;
				int nArgs = tl.args.size();
				if (nArgs > 0)
				{
					params = tl.args.get(nArgs - 1);
				}
				// Popping first shortens tabs, so in non-compat mode the closing brace lines up
				// with its opening one.
				tl.__leave();
				if ((params != null) && (params.log_enterance))
				{
					if (UseCompatLog)
					{
						CompatLogEx(1, 1, "}");
					}
					else
					{
						__log_raw(1, params.log_tag, tl.tabs + "}");
					}
				}
			}
		}
	}

	/**
	 * Tags the message Class.method from the chosen frame and indents it one space per frame from
	 * there to the outermost app frame. Example via CompatLog: frames [0] CompatLogEx, [1]
	 * CompatLog, [2] caller; iFirst 0 turns NumForeSkips 1 into 2, naming the caller. With 20
	 * frames and the last app frame at 9, NumBackSkips is 10 and NumStacks is 20 - 12 = 8 spaces.
	 */
	static void CompatLogEx(int NumForeSkips, int Lvl, String Msg)
	{
		String Tag;
		StackTraceElement[] Elements = (new Throwable()).getStackTrace();
		int iFirst = Helper.GetFirstPackageStack(Elements);
		if (iFirst >= 0)
			NumForeSkips += iFirst + 1;
		int NumBackSkips = 0;
		int iFinal = Helper.GetFinalPackageStack(Elements);
		if (iFinal >= 0)
			NumBackSkips = Elements.length - 1 - iFinal;
		if (NumForeSkips < Elements.length)
		{
			StackTraceElement LStack = Elements[NumForeSkips];
			String TClassName = Helper.GetSimpleClassName(LStack.getClassName());
			String TMethodName = LStack.getMethodName();
			Tag = TClassName + "." + TMethodName;
		}
		else
		{
			Tag = Thread.currentThread().getName();
		}
		int NumStacks = Elements.length - (NumForeSkips + NumBackSkips);
		if (NumStacks > 0)
		{
			StringBuilder MsgSb = new StringBuilder(" ".length() * NumStacks + Msg.length());
			for (int i = 0; i < NumStacks; i++)
				MsgSb.append(" ");
			MsgSb.append(Msg);
			Msg = MsgSb.toString();
		}
		__log_raw(Lvl, Tag, Msg);
	}

	static void CompatLog (int Lvl, String Msg)
	{
		CompatLogEx(1, Lvl, Msg);
	}

	final static int __V = 0;
	final static int __I = 1;
	final static int __D = 2;
	final static int __W = 3;
	final static int __E = 4;

	/**
	 * Returns true only when the line was emitted; Config.logging off or the level's bit in
	 * suppress_bits drops it. Levels outside 0..4 go to System.out, and the same "[tag]message"
	 * line also reaches AConsole.This whenever it is set.
	 */
	static boolean __log_raw(int lvl, String tag, String s)
	{
		if (!Config.logging)
			return false;
		if ( (suppress_bits & (1<<lvl)) != 0 )
			return false;
		if (lvl == __V)
			Log.v(tag, s);
		else if (lvl == __I)
			Log.i(tag, s);
		else if (lvl == __D)
			Log.d(tag, s);
		else if (lvl == __W)
			Log.w(tag, s);
		else if (lvl == __E)
			Log.e(tag, s);
		else
			System.out.println("["+tag+"]"+s);
		if (AConsole.This != null)
			AConsole.This.Write("["+tag+"]"+s);
		return true;
	}

	/**
	 * In compat mode the skip of 2 passes over __log and the level wrapper such as d, so the tag
	 * names the code that called d; otherwise the thread's zone tag and tabs are used.
	 */
	static boolean __log(int lvl, String s)
	{
		if (!Config.logging)
			return false;
		if ( (suppress_bits & (1<<lvl)) != 0 )
			return false;
		if (UseCompatLog)
		{
			CompatLogEx(2, lvl, s);
			return true;
		}
		Thread th = Thread.currentThread();
		long tid = th.getId();
		synchronized(all_tls)
		{
			TLog tl = all_tls.get(tid);
			String tag;
			if (tl==null) {
				tl = new TLog(tid);
				all_tls.put(tid, tl);
			}
			tag = tl.__tag();
			return __log_raw(lvl, tag, tl.tabs + s);
		}
	}

	static boolean v (String s)
	{
		return __log(__V, s);
	}

	static boolean i (String s)
	{
		return __log(__I, s);
	}

	static boolean d (String s)
	{
		return __log(__D, s);
	}

	static boolean w (String s)
	{
		return __log(__W, s);
	}

	static boolean e (String s)
	{
		return __log(__E, s);
	}

	/**
	 * Builds text such as "NullPointerException at Foo.bar+42, detail": the innermost app-package
	 * frame of the exception's own trace gives class, method and line, and the message is appended
	 * only when non-empty.
	 */
	static String getExceptionMessage (Throwable e)
	{
		String Msg;
		StringBuilder sb = new StringBuilder(128);
		sb.append(e.getClass().getSimpleName());
		StackTraceElement[] Elements = e.getStackTrace();
		int iFirst = Helper.GetFirstPackageStack(Elements);
		if (iFirst >= 0)
		{
			StackTraceElement Element = Elements[iFirst];
			sb.append(" at ");
			sb.append(Helper.GetSimpleClassName(Element.getClassName()));
			sb.append(".");
			sb.append(Element.getMethodName());
			sb.append("+");
			sb.append(Element.getLineNumber());
		}
		Msg = e.getMessage();
		if ((Msg != null) && (Msg.length() > 0))
		{
			sb.append(", ");
			sb.append(e.getMessage());
		}
		Msg = sb.toString();
		return Msg;
	}

	/**
	 * The stack trace goes to System.out only when the error line itself was logged, so not when
	 * level E is suppressed; the summary is returned either way.
	 */
	static String logException (Throwable e)
	{
		String msg = getExceptionMessage(e);
		if (Config.logging)
			if (e(msg))
				e.printStackTrace(System.out);
		return msg;
	}

}
