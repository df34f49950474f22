package app.core;

/**
 * Draws a fresh number from the graph at each call. Nothing is stored here.
 */
final class RandomNumberFunction extends hh.i_2 implements gh.a_2<Integer> {
	RandomNumberFunction(Object receiver) {
		super(0, receiver, DependencyGraph.class, "randomNumberFrom1To100Generator", "randomNumberFrom1To100Generator()I", 0);
	}

	@Override
	public final Integer a() {
		return DependencyGraph.accessRandomNumber((DependencyGraph) l);
	}
}
