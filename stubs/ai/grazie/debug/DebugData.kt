// Stand-in for the debug library's context element (ai.grazie.debug), which no registry serves:
// carries whether the caller asked for debug information through the coroutine context.
package ai.grazie.debug

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class DebugData(val enabled: Boolean) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DebugData>
}
