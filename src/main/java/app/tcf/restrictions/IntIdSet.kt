/*
 * Stores positive integer ids in a hash set and tracks the largest in maxId. Iteration can then
 * walk the whole range 1..maxId and report membership for each id. add and remove accept lists,
 * sets, maps (by their keys) and single values, recursing until each element reaches the Int case.
 * count is a separate number set through setCount, and adding or removing any single Int resets it
 * to 0.
 */
package app.tcf.restrictions

import com.usercentrics.sdk.services.iabtcf.core.errors.TCModelError
import kotlin.math.max

/**
 * Set of positive integer ids. Iterating yields every id from 1 to [maxId]
 * paired with whether it is in the set.
 */
class IntIdSet : Iterable<Pair<Int, Boolean>> {
    private var count: Int = 0
    var maxId: Int = 0
        private set
    private var ids: MutableSet<Int> = mutableSetOf()

    private fun isMap(o: Any?): Boolean {
        return o is Map<*, *>
    }

    private fun isIdSet(o: Any?): Boolean {
        // An empty set passes, since all is true on no elements.
        return o is Set<*> && o.all { isPositiveInt(it) }
    }

    private fun isPositiveInt(o: Any?): Boolean {
        return when (o) {
            is Int -> o > 0
            else -> false
        }
    }



    fun setCount(value: Int) {
        count = value
    }

    fun remove(id: Any?) {
        when (id) {
            is Map<*, *> -> remove(id.keys)
            is Set<*> -> remove(id.toList())
            is String -> remove(id.toInt())
            is List<*> -> id.forEach { if (it != null) remove(it) }
            is Int ->
                ids.remove(id).also {
                    count = 0
                    // maxId is rescanned only when the maximum itself goes, e.g. removing 9 from
                    // {3, 9} leaves maxId 3.
                    if (id == maxId) {
                        maxId = 0
                        ids.forEach {
                            maxId = max(maxId, it)
                        }
                    }
                }
            else -> println("[WARNING]: Unexpected Id type")
        }
    }

    override fun iterator(): Iterator<Pair<Int, Boolean>> {
        return object : Iterator<Pair<Int, Boolean>> {

            private var cursor: Int = 1
            override fun hasNext(): Boolean {
                // With ids {2, 5} this yields (1,false), (2,true), (3,false), (4,false), (5,true);
                // an empty set yields nothing.
                return this.cursor <= maxId
            }

            override fun next(): Pair<Int, Boolean> {
                val key = cursor++
                return Pair(key, contains(key))
            }
        }
    }

    fun clear() {
        ids.clear()
        ids = mutableSetOf()
        maxId = 0
    }

    fun forEach(
        callback: (Boolean, Int) -> Unit
    ) {
        for (pair in this) {
            // The callback gets membership first, then the id.
            callback(pair.second, pair.first)
        }
    }

    fun getCount(): Int {
        return this.count
    }

    fun contains(id: Int): Boolean {
        return this.ids.contains(id)
    }

    fun add(item: Any?) {
        // Null list elements are skipped.
        when (item) {
            is List<*> -> item.forEach { o -> if (o != null) add(o) }
            else -> {
                val idList = when {
                    this.isIdSet(item) -> (item as Set<*>).toList()
                    this.isMap(item) -> (item as Map<*, *>).keys.fold(mutableListOf<Int>()) { list, c ->
                        list.add((c as String).toInt())
                        list
                    }.toList()
                    this.isPositiveInt(item) -> {
                        (item as Int).also {
                            ids.add(it)
                            maxId = max(maxId, it)
                        }.run {
                            count = 0
                        }
                        // Single ids stop here instead of reaching the recursive add below.
                        return
                    }
                    else -> throw TCModelError(
                        "set()",
                        item,
                        "must be positive integer array, " +
                                "positive integer, " +
                                "Set<number>, " +
                                "or IntMap"
                    )
                }
                // Re-enters through the List branch, so a map key that parses to zero or less
                // throws TCModelError there.
                add(idList)
            }
        }
    }
}
