/*
 * Kotlin zero-argument function singleton that returns a new Date for the current time on every
 * call; the graph gives it to ThirdPartyRecorder.
 */
package app.core;

import java.util.Date;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CurrentDateProvider extends Lambda<Date> implements Function0<Date> {
	public static final CurrentDateProvider INSTANCE;

	static {
		INSTANCE = new CurrentDateProvider();
	}

	CurrentDateProvider() {
		super(0);
	}

	@Override
	public final Date invoke() {
		return new Date();
	}
}
