package pg;

import io.reactivex.Flowable;
import io.reactivex.rxkotlin.Flowables;

import kotlin.Pair;

/**
 * Adapter: RxKotlin's Flowables under its shrunken name (a combineLatest into pairs), as a Java
 * static.
 */
public final class a_2 {
    private a_2() {
    }

    public static <T1, T2> Flowable<Pair<T1, T2>> a(Flowable<T1> source1, Flowable<T2> source2) {
        return Flowables.INSTANCE.combineLatest(source1, source2);
    }
}
