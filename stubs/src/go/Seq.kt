// Stand-in for the Go runtime's Java bridge of the proxy cores (not served by a registry): it keeps
// the context it is given and the objects that the Go side holds by reference number.
package go

import android.content.Context

/**
 * Unlike Go's Seq, this loads no native library on first use.
 */
object Seq {
    var context: Context? = null
        private set
    private val refs = HashMap<Int, Any>()
    private var nextRef = 1

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context
    }

    @Synchronized
    fun incRef(obj: Any): Int {
        refs[nextRef] = obj
        return nextRef++
    }

    @Synchronized
    fun destroyRef(refnum: Int) {
        refs.remove(refnum)
    }

    @Synchronized
    fun isLive(refnum: Int) = refs.containsKey(refnum)
}
