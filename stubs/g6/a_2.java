package g6;

import arrow.core.Either;

import kotlin.jvm.functions.Function1;

/**
 * Adapter: Arrow's Either under its shrunken name (static a the companion, a map, c toOption; a_3
 * Companion, b_2 Left, c_2 Right). Either is sealed, so this wraps a real Either and hands each call
 * on to it.
 */
public abstract class a_2<A, B> implements f6.a_2<f6.a_2<Object, A>, B> {
    public static final a_3 a = new a_3();

    final Either<A, B> either;

    a_2(Either<A, B> either) {
        this.either = either;
    }

    public final <C> a_2<A, C> a(Function1<? super B, ? extends C> f) {
        return of(either.map(f));
    }

    public final e_2<B> c() {
        return e_2.of(either.toOption());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a_2 && either.equals(((a_2<?, ?>) other).either);
    }

    @Override
    public int hashCode() {
        return either.hashCode();
    }

    @Override
    public String toString() {
        return either.toString();
    }

    /** Wraps a real Either: Left as b_2, Right as c_2. */
    static <A, B> a_2<A, B> of(Either<A, B> either) {
        if (either instanceof Either.Left) {
            return new b_2<A, B>(either);
        }
        return new c_2<A, B>(either);
    }

    /** Adapter: Either's Companion (a left, b right). */
    public static final class a_3 {
        a_3() {
        }

        @SuppressWarnings("unchecked")
        public <L, R> a_2<L, R> a(L left) {
            return new b_2<L, R>((Either<L, R>) Either.Companion.left(left));
        }

        @SuppressWarnings("unchecked")
        public <L, R> a_2<L, R> b(R right) {
            return new c_2<L, R>((Either<L, R>) Either.Companion.right(right));
        }
    }

    /** Adapter: Either's Left (d getA). */
    public static final class b_2<A, B> extends a_2<A, B> {
        b_2(Either<A, B> either) {
            super(either);
        }

        @SuppressWarnings("unchecked")
        public final A d() {
            return ((Either.Left<A>) (Either) either).getA();
        }
    }

    /** Adapter: Either's Right (d getB). */
    public static final class c_2<A, B> extends a_2<A, B> {
        c_2(Either<A, B> either) {
            super(either);
        }

        @SuppressWarnings("unchecked")
        public final B d() {
            return ((Either.Right<B>) (Either) either).getB();
        }
    }
}
