package pg;

import io.reactivex.Observable;
import io.reactivex.rxkotlin.Observables;

import kotlin.Pair;

/**
 * Adapter: RxKotlin's Observables under its shrunken name (a_5 the instance, c zip into pairs).
 */
public final class b_2 {
    public static final b_2 a_5 = new b_2();

    private b_2() {
    }

    public <T1, T2> Observable<Pair<T1, T2>> c(Observable<T1> source1, Observable<T2> source2) {
        return Observables.INSTANCE.zip(source1, source2);
    }
}
