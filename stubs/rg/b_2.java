package rg;

import io.reactivex.subjects.PublishSubject;

/**
 * Adapter: RxJava's PublishSubject under its shrunken name (e, also spelled create, for create).
 */
public final class b_2<T> extends ForwardingSubject<T> {
    private b_2(PublishSubject<T> subject) {
        super(subject);
    }

    public static <T> b_2<T> e() {
        return new b_2<>(PublishSubject.<T>create());
    }

    public static <T> b_2<T> create() {
        return e();
    }
}
