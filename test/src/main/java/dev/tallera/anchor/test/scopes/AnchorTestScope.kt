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

/** Records the steps of a test of the Anchor that [anchorFactory] creates. */
public class AnchorSequenceTestScope<R : Effect, S : ViewState, Err>(
    public val anchorFactory: RememberAnchorScope.() -> Anchor<R, S, Err>,
) {
    /** The given of the first step; its effectScope and initState replace the factory's. */
    public val outerGiven: AnchorGiven<R, S, Err> = AnchorGiven()

    /** The steps, in order. */
    public val steps: MutableList<AnchorStep<R, S, Err>> = mutableListOf()

    private var nextGiven = outerGiven

    /** Sets up the next step. */
    public fun given(block: AnchorGiven<R, S, Err>.() -> Unit): Unit = nextGiven.block()

    /** Starts a step that runs [action]. */
    public fun on(action: suspend Anchor<R, S, Err>.() -> Unit) {
        steps += AnchorStep(nextGiven, action)
        nextGiven = AnchorGiven()
    }

    /** Says what the last step's action does. */
    public fun verify(block: AnchorStep<R, S, Err>.() -> Unit): Unit = steps.last().block()
}

/** A step's set-up: [effects] run before its action, and handlers that replace the builder's. */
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
 * A step of [given] and [action], and the receiver of verify: effect checks the effect scope at its
 * place, reduce, signal, raise and orDie expect those actions in order, and onDomainError and
 * defect check what reached the handlers (without them, nothing may).
 */
public class AnchorStep<R : Effect, S : ViewState, Err>(
    public val given: AnchorGiven<R, S, Err>,
    public val action: suspend Anchor<R, S, Err>.() -> Unit,
) {
    public val expectedActions: MutableList<AnchorAction> = mutableListOf()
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

@PublishedApi
internal suspend inline fun <R : Effect, reified S : ViewState, Err> AnchorTestScope<R, S, Err>.assert(): Unit =
    assertSequence()

@PublishedApi
internal fun <Err> assertHandlers(
    runtime: AnchorTestRuntime<*, *, Err>,
    domainErrorAssertion: ((Err) -> Unit)?,
    defectAssertion: ((Throwable) -> Unit)?,
) {
    if (domainErrorAssertion == null) assertNull(runtime.capturedDomainError, "Unexpected domain error")
    else domainErrorAssertion(assertNotNull(runtime.capturedDomainError, "No domain error"))
    if (defectAssertion == null) assertNull(runtime.capturedDefect, "Unexpected defect")
    else defectAssertion(assertNotNull(runtime.capturedDefect, "No defect"))
}
