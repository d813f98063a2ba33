/*
 * Runs a scripted sequence of test steps against a runtime built from the anchor factory, carrying
 * the view state from one step to the next. buildBaseRuntime supplies the factory with a
 * RememberAnchorScope whose create returns an AnchorTestRuntime, preferring values from outerGiven
 * over the ones the factory passes in. For each step, assertSequence runs the given effects, runs
 * the action on a fresh runtime seeded with the previous step's final state, and records any
 * raised error or non-fatal throwable. It then matches the captured actions, in order, against the
 * expected ones and checks the handler outcomes.
 */
package dev.tallera.anchor.test.scopes

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RaisedException
import dev.tallera.anchor.RememberAnchorScope
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.internal.isNonFatal
import kotlin.test.assertEquals
import kotlin.test.assertIs

@PublishedApi
internal suspend inline fun <R : Effect, reified S : ViewState, Err> AnchorSequenceTestScope<R, S, Err>.assertSequence() {
    val baseRuntime: AnchorTestRuntime<R, S, Err> = buildBaseRuntime()
    // Updated only at the end of each step, from the step runtime's own state rather than from the
    // simulated one.
    var currentState: S = baseRuntime.initState

    for (step in steps) {
        val stepEffectScope: R = baseRuntime.effectScope
        // A step's own handlers take precedence; a null one falls back to the base runtime's
        // handler, which may itself be null.
        val stepOnDomainError = step.given.onDomainError ?: baseRuntime.onDomainError
        val stepDefect = step.given.defect ?: baseRuntime.defect

        // Given effects are applied to the shared effect scope before the action runs.
        step.given.effects.forEach { it(stepEffectScope) }

        val stepRuntime = AnchorTestRuntime(
            effectScope = stepEffectScope,
            initState = currentState,
            onDomainError = stepOnDomainError,
            defect = stepDefect,
        )

        // Each wrapper records the value on the step runtime before delegating, so assertHandlers
        // can check it even when no handler is configured.
        val captureDomainError: suspend (BaseAnchorScope<R, S>, Err) -> Unit = { scope: BaseAnchorScope<R, S>, error: Err ->
            stepRuntime.capturedDomainError = error
            stepOnDomainError?.invoke(scope, error)
        }
        val captureDefect: suspend (BaseAnchorScope<R, S>, Throwable) -> Unit = { scope: BaseAnchorScope<R, S>, throwable: Throwable ->
            stepRuntime.capturedDefect = throwable
            stepDefect?.invoke(scope, throwable)
        }

        // Raised domain errors are recorded first; any non-fatal failure escaping that,
        // including one thrown by the domain error handler, is recorded as a defect.
        try {
            try {
                step.action(stepRuntime)
            } catch (e: RaisedException) {
                @Suppress("UNCHECKED_CAST")
                val error: Err = e.error as Err
                captureDomainError(stepRuntime, error)
            }
        } catch (e: Throwable) {
            // Fatal throwables are rethrown and abort the whole sequence instead of being recorded
            // as a defect.
            if (!e.isNonFatal()) throw e
            captureDefect(stepRuntime, e)
        }

        val capturedActions = stepRuntime.verifyActions
        val expectedActions = step.expectedActions
        // Effect actions are not captured by the runtime, so only the other kinds are counted. For
        // example, expected [Effect, Reducer, Event] requires exactly 2 captured actions.
        assertEquals(expectedActions.count { it !is EffectAction<*> }, capturedActions.size)

        // Tracks the state as expected reducers are applied in order, so each reducer is checked
        // against the result of the ones before it.
        var simulatedState: S = currentState
        expectedActions.forEach { expectedAction ->
            simulatedState = when (expectedAction) {
                is EffectAction<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    (expectedAction as EffectAction<R>).effect(stepEffectScope)
                    simulatedState
                }
                is EventAction -> {
                    // Captured actions are consumed front to back, so their order must match the
                    // non-effect expected actions; on an empty list, removeFirstOrNull returns
                    // null and assertIs fails.
                    val capturedEvent: EventAction = assertIs<EventAction>(capturedActions.removeFirstOrNull())
                    assertEquals(expectedAction.event(), capturedEvent.event())
                    simulatedState
                }
                is ReducerAction<*> -> {
                    val capturedReducer: ReducerAction<S> = assertIs<ReducerAction<S>>(capturedActions.removeFirstOrNull())
                    // Reducers must be pure: applying one twice has to give the same state.
                    val newState: S = capturedReducer.reduce(simulatedState)
                    val repeatedState: S = capturedReducer.reduce(simulatedState)
                    assertEquals(newState, repeatedState)
                    @Suppress("UNCHECKED_CAST")
                    val expectedState: S = (expectedAction as ReducerAction<S>).reduce(simulatedState)
                    assertEquals(expectedState, newState)
                    newState
                }
                is SignalAction -> {
                    val capturedSignal: SignalAction = assertIs<SignalAction>(capturedActions.removeFirstOrNull())
                    assertEquals(expectedAction.signal(), capturedSignal.signal())
                    simulatedState
                }
                is RaiseAction<*> -> {
                    val capturedRaise: RaiseAction<*> = assertIs<RaiseAction<*>>(capturedActions.removeFirstOrNull())
                    assertEquals(expectedAction.error, capturedRaise.error)
                    simulatedState
                }
                is OrDieAction<*> -> {
                    val capturedOrDie: OrDieAction<*> = assertIs<OrDieAction<*>>(capturedActions.removeFirstOrNull())
                    assertEquals(expectedAction.error, capturedOrDie.error)
                    simulatedState
                }
            }
        }

        assertHandlers(stepRuntime, step.domainErrorAssertion, step.defectAssertion)

        currentState = stepRuntime.state
    }
}

@PublishedApi
internal suspend inline fun <R : Effect, S : ViewState, Err> AnchorSequenceTestScope<R, S, Err>.buildBaseRuntime(): AnchorTestRuntime<R, S, Err> {
    val scope = object : RememberAnchorScope {
        @Suppress("UNCHECKED_CAST")
        override fun create(
            effectScope: () -> Effect,
            initialState: () -> ViewState,
            init: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
            onDomainError: (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)?,
            defect: (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)?,
            subscriptions: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
        ): Anchor<*, *, *> {
            // A given effect scope or initial state is used when one is set; otherwise the
            // factory's own lambda is invoked to build it.
            val effect: R = outerGiven.effectScope as? R ?: effectScope() as R
            val state: S = outerGiven.initState as? S ?: initialState() as S
            val givenDomainError: (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)? =
                outerGiven.onDomainError as? (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)
            // A given handler replaces the one the factory passes in, and the factory's handler is
            // used only when none is given.
            val domainErrorHandler = givenDomainError ?: onDomainError
            val givenDefect: (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)? =
                outerGiven.defect as? (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)
            val defectHandler = givenDefect ?: defect
            return AnchorTestRuntime(
                effectScope = effect,
                initState = state,
                onDomainError = domainErrorHandler,
                defect = defectHandler,
            )
        }
    }
    // The cast relies on anchorFactory returning the runtime that create built.
    return anchorFactory(scope) as AnchorTestRuntime<R, S, Err>
}
