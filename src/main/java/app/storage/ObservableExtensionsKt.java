/*
 * RxJava helpers. zipWithIndex calls a callback with each item and its zero-based index, then
 * passes the item on unchanged; naturalNumbers supplies the endless index sequence. logSingleList
 * and logObservableList log a header and then each list element at debug level. withPrevious emits
 * pairs of consecutive items.
 */
package app.storage;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import logging.Logger;

import kotlin.Pair;
import kotlin.Unit;

public final class ObservableExtensionsKt {
    public static final <T> Observable<T> zipWithIndex(Observable<T> observable,
            final Function2<? super T, ? super Integer, Unit> func) {
        Intrinsics.checkNotNullParameter(observable, "<this>");
        Intrinsics.checkNotNullParameter(func, "func");
        // Zipping with an endless Iterable means the index side never runs out first, and each
        // subscription asks for a new iterator, so indices start again at 0 for every subscriber.
        Observable<T> using = observable.zipWith(naturalNumbers(), (T t, Integer index) -> {
            Intrinsics.checkNotNullParameter(index, "index");
            return new Pair<T, Integer>(t, index);
        }).doOnNext(pair -> {
            // The callback runs before the item moves downstream, so it sees items in emission
            // order.
            func.invoke(pair.getFirst(), pair.getSecond());
        }).map(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            // Drops the index, so the output element type matches the input.
            return it.getFirst();
        });
        Intrinsics.checkNotNullExpressionValue(using, "zipWith(naturalNumberIte…        .map { it.first }");
        return using;
    }

    /**
     * For each emitted list, logs the header and then one line per element; an empty list logs
     * only the header. The list itself passes through unchanged.
     */
    public static final <T> Flowable<List<T>> logSingleList(Flowable<List<T>> maybe, final Logger logger, final String header) {
        return maybe.doOnNext(list -> {
            Logger.DefaultImpls.debug$default(logger, null, new Function0<String>() {
                @Override
                public final String invoke() {
                    // The text is built inside a Function0, so it is computed only when the logger
                    // invokes it.
                    return header + ':';
                }
            }, 1, null);
            for (T t : list) {
                Logger.DefaultImpls.debug$default(logger, null, new Function0<String>() {
                    @Override
                    public final String invoke() {
                        // String.valueOf prints a null element as "null" instead of throwing.
                        return String.valueOf(t);
                    }
                }, 1, null);
            }
        });
    }

    /**
     * Same logging as logSingleList, for an Observable of lists.
     */
    public static final <T> Observable<List<T>> logObservableList(Observable<List<T>> observable, final Logger logger, final String header) {
        return observable.doOnNext(list -> {
            Logger.DefaultImpls.debug$default(logger, null, new Function0<String>() {
                @Override
                public final String invoke() {
                    return header + ':';
                }
            }, 1, null);
            for (T t : list) {
                Logger.DefaultImpls.debug$default(logger, null, new Function0<String>() {
                    @Override
                    public final String invoke() {
                        return String.valueOf(t);
                    }
                }, 1, null);
            }
        });
    }

    // Endless sequence 0, 1, 2, ... used to index the emitted items.
    private static final Iterable<Integer> naturalNumbers() {
        // Every iterator() call returns a new NaturalNumberIterator, which keeps the index
        // sequences of separate subscriptions apart.
        class NaturalNumbers implements Iterable<Integer>, KMappedMarker {
            NaturalNumbers() {
            }

            @Override
            public Iterator<Integer> iterator() {
                return new NaturalNumberIterator();
            }
        }
        return new NaturalNumbers();
    }

    // Pairs every item with the one before it; the seed and the first item have no predecessor and are skipped.
    public static final <T> Observable<Pair<T, T>> withPrevious(Observable<T> observable) {
        Intrinsics.checkNotNullParameter(observable, "<this>");

        Observable<Pair<T, T>> using = observable
                .scan(new Pair<T, T>(null, null), (Pair<T, T> pair, T t) -> {
                    Intrinsics.checkNotNullParameter(pair, "pair");
                    return new Pair<T, T>(pair.getSecond(), t);
                })
                .skip(2)
                .map(it -> {
                    Intrinsics.checkNotNullParameter(it, "it");
                    T component1 = it.getFirst();
                    // After skip(2), both parts of each pair are real upstream items, so these
                    // checks only assert non-null.
                    Intrinsics.checkNotNull(component1);
                    T component2 = it.getSecond();
                    Intrinsics.checkNotNull(component2);
                    // Rebuilds the pair so its type carries non-null members.
                    return new Pair<>(component1, component2);
                });
        Intrinsics.checkNotNullExpressionValue(using, "scan(Pair<T?, T?>(null, …!, it.second!!)\n        }");
        return using;
    }
}
