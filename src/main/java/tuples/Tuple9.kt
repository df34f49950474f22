package tuples

import f6.a_2

/**
 * Nine values; the supertype nests a_2 once per type parameter, A innermost.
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
) : a_2<a_2<a_2<a_2<a_2<a_2<a_2<a_2<a_2<Any?, A>, B>, C>, D>, E>, F>, G>, H>, I> {
    companion object
}
