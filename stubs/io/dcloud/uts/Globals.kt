// Stand-in for the host app's runtime (io.dcloud.uts), which no registry serves: the top-level
// types and functions that the plugins call, with JS number and string semantics.
package io.dcloud.uts

fun <T> utsArrayOf(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.addAll(items)
    return array
}

/** JS numbers are doubles, so 1 and 1.0 are equal whatever their Kotlin type. */
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Parses the leading decimal number of the text, as JS does; NaN when it has none. */
fun parseFloat(text: String): Number {
    // "Infinity" gives NaN here, unlike JS, as the pattern takes only digits.
    val match = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text.trimStart())
    return match?.value?.toDouble() ?: Double.NaN
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

fun String.substring(start: Number): String = subSequence(start.toInt(), length).toString()

/** A whole number prints without a fraction, as in JS: 1734000000000.0 gives "1734000000000". */
fun Number.toString(radix: Number): String {
    val value = toDouble()
    if (value.isFinite() && value == kotlin.math.floor(value)) {
        return java.lang.Long.toString(value.toLong(), radix.toInt())
    }
    // A fraction ignores the radix and prints Kotlin-style, "1.0E-7" where JS gives "1e-7".
    return value.toString()
}

/** Flag "g" replaces every match, otherwise only the first. */
fun String.replace(regExp: UTSRegExp, replacement: String): String {
    // Replacement uses Java rules, unlike JS: "$&" throws instead of inserting the match.
    return if (regExp.global) regExp.regex.replace(this, replacement) else regExp.regex.replaceFirst(this, replacement)
}

open class UTSRegExp(pattern: String, flags: String) {
    val global: Boolean = flags.contains("g")
    val regex: Regex = Regex(pattern, if (flags.contains("i")) setOf(RegexOption.IGNORE_CASE) else emptySet())
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Math {
    fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

open class UTSObject

open class UTSJSONObject : UTSObject()

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A function of the host page handed to a plugin; the host makes one from a function that takes the arguments. */
open class UTSCallback(private val function: (args: Array<out Any?>) -> Any?) {
    operator fun invoke(vararg args: Any?): Any? = function(args)
}
