/*
 * Checks ContainerViewModel through its factory with one anchor whose handlers record into
 * handled. init sets the count to 5 and subscriptions signal it; the actions then add to the
 * state, signal, or fail.
 */
package dev.tallera.anchor.viewmodel

import androidx.lifecycle.viewmodel.MutableCreationExtras
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.anchor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlin.test.Test
import kotlin.test.assertEquals

class ContainerViewModelTest {
    object Env : Effect
    data class Count(val n: Int) : ViewState

    private val handled = mutableListOf<Any?>()

    init {
        // An eager Main dispatcher makes each viewModelScope launch run inside the call, so
        // assertions can follow it directly.
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    private fun model() = anchorContainerViewModelFactory {
        anchor<Env, Count, String>(
            effectScope = { Env },
            initialState = { Count(0) },
            init = { reduce { Count(5) } },
            onDomainError = { _, error -> if (error == "rethrow") error("in handler") else handled += error },
            defect = { _, throwable -> handled += throwable.message },
            subscriptions = { signal { state.n } },
        )
    }.create(ContainerViewModel::class, MutableCreationExtras())

    @Test
    fun initSubscriptionsAndActionsReduceAndSignal() = runTest {
        val model = model()
        model.launch<Env, Count, String> {
            reduce { copy(n = n + 1) }
            signal { "done" }
        }
        // init made 5 and the action added 1. The first signal, 5, came from subscriptions during
        // construction, before "done".
        assertEquals(Count(6), model.viewState.value)
        assertEquals(listOf<Any>(5, "done"), model.signals.take(2).toList())
    }

    @Test
    fun raisedErrorsGoToOnDomainErrorAndFailuresToDefect() = runTest {
        val model = model()
        model.launch<Env, Count, String> { raise("limit") }
        model.launch<Env, Count, String> { error("thrown") }
        model.launch<Env, Count, String> { orDie("dead") }
        model.launch<Env, Count, String> { raise("rethrow") }
        // "limit" arrives through onDomainError. error("thrown") and orDie("dead") reach defect as
        // messages, with the String error wrapped in an IllegalStateException. "rethrow" makes
        // onDomainError throw, and defect records that failure as "in handler".
        assertEquals(listOf<Any?>("limit", "thrown", "Anchor died on dead", "in handler"), handled)
    }
}
