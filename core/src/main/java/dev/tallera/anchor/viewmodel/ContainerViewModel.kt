/*
 * Hosts one Anchor in a ViewModel. The constructor calls the scope builder with itself as
 * receiver, and that builder's anchor call lands in create, which builds an AnchorRuntime and at
 * once launches init and then subscriptions. State lives in a MutableStateFlow and signals in an
 * unbounded channel, and both are exposed to the UI. Every action runs in viewModelScope, with
 * raised errors sent to onDomainError and other failures sent to defect.
 */
package dev.tallera.anchor.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.tallera.anchor.Anchor
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RaisedException
import dev.tallera.anchor.RememberAnchorScope
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.internal.isNonFatal
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Keeps the [Anchor] that [scope] creates while the ViewModel lives. */
public class ContainerViewModel(
    scope: RememberAnchorScope.() -> Anchor<*, *, *>,
) : ViewModel(), RememberAnchorScope {
    /**
     * Must stay the first property, because viewState and signals read it during construction. The
     * builder must return the Anchor that create built; any other Anchor implementation fails this
     * cast.
     */
    private val runtime = scope() as AnchorRuntime

    /** The Anchor's state. */
    public val viewState: StateFlow<ViewState> = runtime.viewState

    /** The Anchor's signals. */
    public val signals: Flow<Any> = runtime.signals.receiveAsFlow()

    override fun create(
        effectScope: () -> Effect,
        initialState: () -> ViewState,
        init: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
        onDomainError: (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)?,
        defect: (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)?,
        subscriptions: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
    ): Anchor<*, *, *> = AnchorRuntime(effectScope(), initialState(), onDomainError, defect).apply {
        // Launched during construction, before runtime is assigned. With an eager Main dispatcher,
        // both blocks have already run when the constructor returns; the test shows this with
        // state 5 and a first signal of 5.
        init?.let { launch(it) }
        subscriptions?.let { launch(it) }
    }

    /** Runs an [action] on the Anchor. */
    @Suppress("UNCHECKED_CAST")
    public fun <R : Effect, S : ViewState, Err> launch(action: suspend Anchor<R, S, Err>.() -> Unit): Job =
        runtime.launch(action as suspend Anchor<Effect, ViewState, Any?>.() -> Unit)

    internal inner class AnchorRuntime(
        override val effectScope: Effect,
        initialState: ViewState,
        private val onDomainError: (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)?,
        private val defect: (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)?,
    ) : Anchor<Effect, ViewState, Any?> {
        val viewState = MutableStateFlow(initialState)
        val signals = Channel<Any>(Channel.UNLIMITED)
        override val state: ViewState get() = viewState.value

        // update retries the reducer if the value changed concurrently, so a reducer may run more
        // than once per call.
        override fun reduce(reducer: ViewState.() -> ViewState) = viewState.update(reducer)

        override fun signal(signal: () -> Any) {
            // The lambda is evaluated at once in the caller, and trySend on an unlimited channel
            // does not suspend.
            signals.trySend(signal())
        }

        // As in assertSequence, a failure in onDomainError is a defect too.
        fun launch(action: suspend Anchor<Effect, ViewState, Any?>.() -> Unit): Job = viewModelScope.launch {
            try {
                try {
                    action()
                } catch (e: RaisedException) {
                    // With no onDomainError handler, the raised error is dropped and the action
                    // simply ends.
                    onDomainError?.invoke(this@AnchorRuntime, e.error)
                }
            } catch (e: Throwable) {
                // Cancellation and fatal errors always propagate. Other failures go to defect, or
                // are rethrown out of the coroutine when there is no defect handler.
                if (!e.isNonFatal()) throw e
                defect?.invoke(this@AnchorRuntime, e) ?: throw e
            }
        }
    }
}

/** Creates a [ContainerViewModel] whose Anchor [scope] creates. */
public fun anchorContainerViewModelFactory(scope: RememberAnchorScope.() -> Anchor<*, *, *>): ViewModelProvider.Factory =
    viewModelFactory { initializer { ContainerViewModel(scope) } }
