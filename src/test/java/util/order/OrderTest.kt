/*
 * Checks that NaturalOrder sorts ascending and ReverseOrder descending, Int.MIN_VALUE included,
 * and that reversed() on either returns the other object itself.
 */
package util.order

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class OrderTest {
    @Suppress("UNCHECKED_CAST")
    private fun sorted(order: Comparator<Comparable<Any>>) = listOf(2, Int.MIN_VALUE, 3).sortedWith(order as Comparator<Int>)

    @Test
    fun naturalAndReverseOrderSortAndReverseToEachOther() {
        assertEquals(listOf(Int.MIN_VALUE, 2, 3), sorted(NaturalOrder))
        assertEquals(listOf(3, 2, Int.MIN_VALUE), sorted(ReverseOrder))
        assertSame(ReverseOrder, NaturalOrder.reversed())
        assertSame(NaturalOrder, ReverseOrder.reversed())
    }
}
