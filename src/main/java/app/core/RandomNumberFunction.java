/*
 * Kotlin zero-argument function reference bound to a graph; each invoke returns a fresh draw from
 * 1 to 100 through DependencyGraph.accessRandomNumber, and the graph gives it to MetricsRecorder.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class RandomNumberFunction extends FunctionReferenceImpl implements Function0 {
	RandomNumberFunction(Object receiver) {
		super(0, receiver, DependencyGraph.class, "randomNumberFrom1To100Generator", "randomNumberFrom1To100Generator()I", 0);
	}

	@Override
	public final Integer invoke() {
		return DependencyGraph.accessRandomNumber((DependencyGraph) receiver);
	}
}
