package dev.tallera.anchor.test.scopes

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState

/** One thing that an action did, or that verify expects; an [EffectAction] is only expected. */
public sealed interface AnchorAction
public class EffectAction<R>(public val effect: R.() -> Unit) : AnchorAction
public class EventAction(public val event: () -> Any) : AnchorAction
public class ReducerAction<S>(public val reduce: S.() -> S) : AnchorAction
public class SignalAction(public val signal: () -> Any) : AnchorAction
public class RaiseAction<Err>(public val error: Err) : AnchorAction
public class OrDieAction<Err>(public val error: Err) : AnchorAction

/** An [Anchor] that records what an action does in [verifyActions], and what reached its handlers. */
public class AnchorTestRuntime<R : Effect, S : ViewState, Err>(
    override val effectScope: R,
    public val initState: S,
    public val onDomainError: (suspend (BaseAnchorScope<R, S>, Err) -> Unit)?,
    public val defect: (suspend (BaseAnchorScope<R, S>, Throwable) -> Unit)?,
) : Anchor<R, S, Err> {
    public val verifyActions: MutableList<AnchorAction> = mutableListOf()
    public var capturedDomainError: Err? = null
    public var capturedDefect: Throwable? = null

    override var state: S = initState
        private set

    override fun reduce(reducer: S.() -> S) {
        verifyActions += ReducerAction(reducer)
        state = state.reducer()
    }

    override fun signal(signal: () -> Any) {
        verifyActions += SignalAction(signal)
    }

    override fun raise(error: Err): Nothing {
        verifyActions += RaiseAction(error)
        super.raise(error)
    }

    override fun orDie(error: Err): Nothing {
        verifyActions += OrDieAction(error)
        super.orDie(error)
    }
}
