package app.core;

import java.util.Date;

/**
 * Returns a new Date at each call, so each value reflects the current clock.
 */
final class CurrentDateProvider extends hh.l_2<Date> implements gh.a_2<Date> {
	public static final CurrentDateProvider INSTANCE;

	static {
		final CurrentDateProvider currentDateProvider = new CurrentDateProvider();
		INSTANCE = currentDateProvider;
	}

	CurrentDateProvider() {
		super(0);
	}

	@Override
	public final Date a() {
		return new Date();
	}
}
