package util.order

import java.util.Comparator

/**
 * A comparator that imposes the reverse of the _natural_ ordering of [Comparable] values.
 */
internal object ReverseOrder : Comparator<Comparable<Any>> {
    /**
     * Compares two values using [Comparable.compareTo] with the operands swapped.
     */
    internal fun compareReverse(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)


    /**
     * Swapped operands reverse the order without negating the result, which would overflow for
     * Int.MIN_VALUE.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return compareReverse(a,b);
    }

    /**
     * Returns the NaturalOrder singleton, so the two objects always reverse to each other.
     */
    override fun reversed(): Comparator<Comparable<Any>> {
        return NaturalOrder;
    }

}
