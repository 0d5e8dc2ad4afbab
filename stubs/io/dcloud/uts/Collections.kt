// Stand-in for the host app's runtime (io.dcloud.uts): its JS-like array, Map, ArrayBuffer and
// Promise, with the members that the plugins call.
package io.dcloud.uts

import java.nio.ByteBuffer

open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    /** Removes deleteCount items from start and returns them. */
    fun splice(start: Number, deleteCount: Number): UTSArray<T> {
        // Unlike JS, a negative start counts as 0, not from the end: splice(-1, 1) on [a, b]
        // removes a.
        val from = start.toInt().coerceIn(0, size)
        val to = (from + deleteCount.toInt()).coerceIn(from, size)
        val removed = UTSArray<T>()
        val range = subList(from, to)
        removed.addAll(range)
        range.clear()
        return removed
    }

    fun forEach(callback: (item: T) -> Unit) {
        for (item in toList()) {
            callback(item)
        }
    }

    fun forEach(callback: (item: T, index: Number) -> Unit) {
        toList().forEachIndexed { index, item -> callback(item, index) }
    }
}

/** A JS Map built from [key, value] arrays. Number keys match by value, as in JS. */
open class Map<K, V>(entries: List<List<Any?>>) {
    private val store = LinkedHashMap<Any?, V>()

    init {
        for (entry in entries) {
            @Suppress("UNCHECKED_CAST")
            store[keyOf(entry[0])] = entry[1] as V
        }
    }

    fun get(key: K): V? = store[keyOf(key)]

    /**
     * Boxed -0.0 and 0.0 are distinct keys here; a JS Map merges them.
     */
    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
}

open class ArrayBuffer(private val bytes: ByteArray) {
    val byteLength: Number
        get() = bytes.size

    companion object {
        /** Copies the bytes between the buffer's position and limit, leaving the buffer as it was. */
        fun fromByteBuffer(buffer: ByteBuffer): ArrayBuffer {
            val bytes = ByteArray(buffer.remaining())
            buffer.duplicate().get(bytes)
            return ArrayBuffer(bytes)
        }
    }
}

/** Runs the executor at once; then-callbacks run when it resolves, or at once if it already has. */
open class UTSPromise<T>(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var value: T? = null
    private val callbacks = ArrayList<(T) -> Unit>()

    init {
        executor({ result -> settle(true, result) }, { _ -> settle(false, null) })
    }

    private fun settle(isFulfilled: Boolean, result: T?) {
        if (settled) return
        settled = true
        fulfilled = isFulfilled
        value = result
        if (isFulfilled) {
            @Suppress("UNCHECKED_CAST")
            callbacks.forEach { it(result as T) }
        }
        callbacks.clear()
    }

    /**
     * Unlike JS, callbacks run synchronously, rejections are dropped, and nothing is returned for
     * chaining.
     */
    fun then(onFulfilled: (value: T) -> Unit) {
        if (!settled) {
            callbacks.add(onFulfilled)
        } else if (fulfilled) {
            @Suppress("UNCHECKED_CAST")
            onFulfilled(value as T)
        }
    }
}
