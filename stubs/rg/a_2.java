package rg;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Adapter: RxJava's BehaviorSubject under its shrunken name (e create).
 */
public final class a_2<T> extends ForwardingSubject<T> {
    private a_2(BehaviorSubject<T> subject) {
        super(subject);
    }

    public static <T> a_2<T> e() {
        return new a_2<>(BehaviorSubject.<T>create());
    }
}
