/*
 * Collects anchor tests as steps, each holding its set-up, its action and the actions that verify
 * expects. Blocks must go given, then on, then verify for each step. AnchorTestRuntime stands in
 * for the Anchor: it logs every reduce, signal, raise and orDie into verifyActions and applies
 * reducers to its own state. assertHandlers compares what reached the error handlers with what the
 * step expects.
 */
package dev.tallera.anchor.test.scopes

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RememberAnchorScope
import dev.tallera.anchor.ViewState
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The single-block test scope: one given, one on and one verify. */
public typealias AnchorTestScope<R, S, Err> = AnchorSequenceTestScope<R, S, Err>

/** Records the steps of a test of [anchorFactory]'s Anchor. */
public class AnchorSequenceTestScope<R : Effect, S : ViewState, Err>(
    public val anchorFactory: RememberAnchorScope.() -> Anchor<R, S, Err>,
) {
    /** The given of the first step; its effectScope and initState replace the factory's. */
    public val outerGiven: AnchorGiven<R, S, Err> = AnchorGiven()

    /** The steps, in order. */
    public val steps: MutableList<AnchorStep<R, S, Err>> = mutableListOf()

    // Starts as outerGiven, so the first on takes it. Every given block called before the same on
    // writes to the same object.
    private var nextGiven = outerGiven

    /** Sets up the next step. */
    public fun given(block: AnchorGiven<R, S, Err>.() -> Unit): Unit = nextGiven.block()

    /** Starts a step that runs [action]. */
    public fun on(action: suspend Anchor<R, S, Err>.() -> Unit) {
        // The step keeps the current given and a fresh one replaces it, so a given affects only
        // the next on. verify then works on this newest step and fails if no on came before it.
        steps += AnchorStep(nextGiven, action)
        nextGiven = AnchorGiven()
    }

    /** Says what the last step's action does. */
    public fun verify(block: AnchorStep<R, S, Err>.() -> Unit): Unit = steps.last().block()
}

/** A step's set-up: [effects] to run first, and handlers that replace the builder's. */
public class AnchorGiven<R : Effect, S : ViewState, Err> {
    public var effectScope: R? = null
    public var initState: S? = null
    public var onDomainError: (suspend (BaseAnchorScope<R, S>, Err) -> Unit)? = null
    public var defect: (suspend (BaseAnchorScope<R, S>, Throwable) -> Unit)? = null
    public val effects: MutableList<R.() -> Unit> = mutableListOf()

    /** Adds set-up run on the effect scope. */
    public fun effect(effect: R.() -> Unit) {
        effects += effect
    }
}

/**
 * A step, and verify's receiver: effect checks the effect scope at its place, the others expect
 * actions in order; onDomainError and defect check what reached the handlers (else nothing may).
 */
public class AnchorStep<R : Effect, S : ViewState, Err>(
    public val given: AnchorGiven<R, S, Err>,
    public val action: suspend Anchor<R, S, Err>.() -> Unit,
) {
    /**
     * Filled by the builder calls below in call order, so the order of calls in verify is the
     * expected order of actions.
     */
    public val expectedActions: MutableList<AnchorAction> = mutableListOf()
    /**
     * Null means the handler must not have been reached. A second onDomainError or defect call
     * replaces the first assertion.
     */
    public var domainErrorAssertion: ((Err) -> Unit)? = null
    public var defectAssertion: ((Throwable) -> Unit)? = null

    public fun effect(effect: R.() -> Unit) {
        expectedActions += EffectAction(effect)
    }

    public fun reduce(reduce: S.() -> S) {
        expectedActions += ReducerAction(reduce)
    }

    public fun signal(signal: () -> Any) {
        expectedActions += SignalAction(signal)
    }

    public fun raise(error: Err) {
        expectedActions += RaiseAction(error)
    }

    public fun orDie(error: Err) {
        expectedActions += OrDieAction(error)
    }

    public fun onDomainError(assertion: (Err) -> Unit) {
        domainErrorAssertion = assertion
    }

    public fun defect(assertion: (Throwable) -> Unit) {
        defectAssertion = assertion
    }
}

/**
 * AnchorTestScope is the sequence scope under another name, so a single-block test is checked
 * exactly like a sequence.
 */
@PublishedApi
internal suspend inline fun <R : Effect, reified S : ViewState, Err> AnchorTestScope<R, S, Err>.assert(): Unit =
    assertSequence()

@PublishedApi
internal fun <Err> assertHandlers(
    runtime: AnchorTestRuntime<*, *, Err>,
    domainErrorAssertion: ((Err) -> Unit)?,
    defectAssertion: ((Throwable) -> Unit)?,
) {
    // With no onDomainError in verify, any captured domain error fails with "Unexpected domain
    // error". With one, a missing error fails with "No domain error", and a present one is passed
    // to the assertion; defects follow the same pattern.
    if (domainErrorAssertion == null) assertNull(runtime.capturedDomainError, "Unexpected domain error")
    else domainErrorAssertion(assertNotNull(runtime.capturedDomainError, "No domain error"))
    if (defectAssertion == null) assertNull(runtime.capturedDefect, "Unexpected defect")
    else defectAssertion(assertNotNull(runtime.capturedDefect, "No defect"))
}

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
    /**
     * Holds the reducer and signal lambdas themselves, not their results.
     */
    public val verifyActions: MutableList<AnchorAction> = mutableListOf()
    /**
     * Both start null, and assertHandlers reads them to tell whether a handler was reached.
     */
    public var capturedDomainError: Err? = null
    public var capturedDefect: Throwable? = null

    override var state: S = initState
        private set

    override fun reduce(reducer: S.() -> S) {
        // Recorded before it runs, then applied to the runtime's own state, so the state carries
        // across calls on this instance.
        verifyActions += ReducerAction(reducer)
        state = state.reducer()
    }

    override fun signal(signal: () -> Any) {
        // Unlike in ContainerViewModel, the signal lambda is stored without being called.
        verifyActions += SignalAction(signal)
    }

    override fun raise(error: Err): Nothing {
        // Recorded first because the inherited raise throws, and nothing after it would run.
        verifyActions += RaiseAction(error)
        super.raise(error)
    }

    override fun orDie(error: Err): Nothing {
        verifyActions += OrDieAction(error)
        super.orDie(error)
    }
}
