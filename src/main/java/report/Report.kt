/*
 * Nests a process description four levels deep under Report: an immutable data class holding a
 * name, a pid, an importance and a default-process flag, plus a fluent builder for it.
 */
package report

class Report {
    class Session {
        class Event {
            class App {
                data class ProcessDetails(
                    val processName: String,
                    val pid: Int,
                    val importance: Int,
                    val defaultProcess: Boolean
                ) {
                    companion object {
                        /**
                         * JvmStatic lets Java callers write ProcessDetails.builder() without going
                         * through Companion.
                         */
                        @JvmStatic
                        fun builder() = Builder()
                    }

                    /**
                     * Each setter returns the builder itself, and any field left unset builds as
                     * an empty name, zero or false.
                     */
                    class Builder {
                        private var processName = ""
                        private var pid = 0
                        private var importance = 0
                        private var defaultProcess = false

                        fun setProcessName(processName: String) = apply { this.processName = processName }
                        fun setPid(pid: Int) = apply { this.pid = pid }
                        fun setImportance(importance: Int) = apply { this.importance = importance }
                        fun setDefaultProcess(defaultProcess: Boolean) = apply { this.defaultProcess = defaultProcess }
                        fun build() = ProcessDetails(processName, pid, importance, defaultProcess)
                    }
                }
            }
        }
    }
}
