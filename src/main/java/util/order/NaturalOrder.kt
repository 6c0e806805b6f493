package util.order

import java.util.Comparator

/**
 * A comparator that orders [Comparable] values in their natural order.
 */

internal object NaturalOrder : Comparator<Comparable<Any>> {
    /**
     * Compares two values using [Comparable.compareTo].
     */
    internal fun compareNatural(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)


    /**
     * Delegates to compareNatural so direct callers and Comparator users get the same result.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return compareNatural(a,b);
    }

    /**
     * Returns the ReverseOrder singleton, so reversing twice gives back NaturalOrder itself.
     */
    override fun reversed(): Comparator<Comparable<Any>> {
        return ReverseOrder;
    }

}
