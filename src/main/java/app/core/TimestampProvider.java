/*
 * Zero-argument Kotlin function singleton that returns a new Date for the current time on every
 * call; the graph passes it to MetricsRecorder.
 */
package app.core;

import java.util.Date;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TimestampProvider extends Lambda<Date> implements Function0<Date> {
	public static final TimestampProvider INSTANCE;

	static {
		INSTANCE = new TimestampProvider();
	}

	TimestampProvider() {
		super(0);
	}

	@Override
	public final Date invoke() {
		return new Date();
	}
}
