package com.lannobex.portalspy.framework;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A {@link SimpleDateFormat} that may be shared between threads: each thread formats and parses
 * with its own copy.
 */
public class ThreadSafeDateFormat extends DateFormat {

	private static final long serialVersionUID = 1L;

	private final String pattern;

	private transient ThreadLocal<SimpleDateFormat> format;

	public ThreadSafeDateFormat(String pattern) {
		this.pattern = pattern;
		SimpleDateFormat prototype = new SimpleDateFormat(pattern);
		// the fields of DateFormat are used by its equals/hashCode
		calendar = prototype.getCalendar();
		numberFormat = prototype.getNumberFormat();
	}

	private SimpleDateFormat getFormat() {
		synchronized (this) {
			if (format == null) {
				format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
			}
		}
		return format.get();
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return getFormat().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return getFormat().parse(source, pos);
	}
}
