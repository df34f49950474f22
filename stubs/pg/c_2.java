package pg;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.rxkotlin.ObservablesKt;

import kotlin.Pair;

/**
 * Adapter: RxKotlin's ObservablesKt under its shrunken name (a withLatestFrom into pairs), as a Java
 * static that Kotlin can call too.
 */
public final class c_2 {
    private c_2() {
    }

    public static <T, U> Observable<Pair<T, U>> a(Observable<T> source, ObservableSource<U> other) {
        return ObservablesKt.withLatestFrom(source, other);
    }
}
