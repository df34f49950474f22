package rg;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Adapter: RxJava's PublishSubject under its shrunken name (e, also spelled create, for create).
 * The real class is final, so this Subject hands every call on to one.
 */
public final class b_2<T> extends Subject<T> {
    private final PublishSubject<T> subject;

    private b_2(PublishSubject<T> subject) {
        this.subject = subject;
    }

    public static <T> b_2<T> e() {
        return new b_2<>(PublishSubject.<T>create());
    }

    public static <T> b_2<T> create() {
        return e();
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }

    @Override
    public void onSubscribe(Disposable d) {
        subject.onSubscribe(d);
    }

    @Override
    public void onNext(T t) {
        subject.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        subject.onError(e);
    }

    @Override
    public void onComplete() {
        subject.onComplete();
    }

    @Override
    public boolean hasObservers() {
        return subject.hasObservers();
    }

    @Override
    public boolean hasThrowable() {
        return subject.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return subject.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return subject.getThrowable();
    }
}
