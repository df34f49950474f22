package tuples

import arrow.Kind

/**
 * Nine values; the supertype nests Kind once per type parameter, A innermost.
 */
data class Tuple9<out A, out B, out C, out D, out E, out F, out G, out H, out I>(
    val a: A,
    val b: B,
    val c: C,
    val d: D,
    val e: E,
    val f: F,
    val g: G,
    val h: H,
    val i: I,
) : Kind<Kind<Kind<Kind<Kind<Kind<Kind<Kind<Kind<Any?, A>, B>, C>, D>, E>, F>, G>, H>, I> {
    companion object
}
