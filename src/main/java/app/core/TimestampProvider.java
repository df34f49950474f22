package app.core;

import java.util.Date;

/**
 * Returns a new Date at each call, so each value reflects the current clock.
 */
final class TimestampProvider extends hh.l_2<Date> implements gh.a_2<Date> {
	public static final TimestampProvider INSTANCE;

	static {
		final TimestampProvider timestampProvider = new TimestampProvider();
		INSTANCE = timestampProvider;
	}

	TimestampProvider() {
		super(0);
	}

	@Override
	public final Date a() {
		return new Date();
	}
}
