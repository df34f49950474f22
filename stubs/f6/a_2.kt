package f6

/** Adapter: Arrow's Kind under its shrunken name, the root of the Option/Either/Tuple4 wrappers. */
interface a_2<out F, out A> : arrow.Kind<F, A>
