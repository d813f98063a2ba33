package dev.tallera.anchor.viewmodel

import androidx.lifecycle.viewmodel.MutableCreationExtras
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.anchor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertSame

class ContainerViewModelTest {
    object Env : Effect
    data class Count(val n: Int) : ViewState

    private val handled = mutableListOf<Any?>()

    @BeforeTest
    fun setMain() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun resetMain() = Dispatchers.resetMain()

    private fun model(
        withDefect: Boolean = true,
        init: (suspend BaseAnchorScope<Env, Count>.() -> Unit)? = null,
        subscriptions: (suspend BaseAnchorScope<Env, Count>.() -> Unit)? = null,
    ) = anchorContainerViewModelFactory {
        anchor<Env, Count, String>(
            effectScope = { Env },
            initialState = { Count(0) },
            init = init,
            onDomainError = { _, error -> if (error == "rethrow") error("in handler") else handled += error },
            defect = if (withDefect) { _, throwable -> handled += throwable } else null,
            subscriptions = subscriptions,
        )
    }.create(ContainerViewModel::class, MutableCreationExtras())

    @Test
    fun actionReducesStateAndSignals() = runTest {
        val model = model()
        model.launch<Env, Count, String> {
            reduce { copy(n = n + 1) }
            signal { "done" }
        }
        assertEquals(Count(1), model.viewState.value)
        assertEquals("done", model.signals.first())
    }

    @Test
    fun initThenSubscriptionsRunOnCreation() = runTest {
        val model = model(init = { reduce { Count(5) } }, subscriptions = { signal { state.n } })
        assertEquals(5, model.signals.first())
    }

    @Test
    fun raisedErrorsGoToOnDomainErrorAndFailuresToDefect() = runTest {
        val model = model()
        val thrown = IllegalArgumentException("thrown")
        model.launch<Env, Count, String> { raise("limit") }
        model.launch<Env, Count, String> { throw thrown }
        model.launch<Env, Count, String> { orDie("dead") }
        model.launch<Env, Count, String> { raise("rethrow") }
        assertEquals("limit", handled[0])
        assertSame(thrown, handled[1])
        assertEquals(listOf("Anchor died on dead", "in handler"), handled.drop(2).map { (it as Throwable).message })
    }

    @Test
    fun failureWithoutDefectHandlerIsRethrown() {
        val thrown = IllegalArgumentException("thrown")
        val failure = assertFails { runTest { model(withDefect = false).launch<Env, Count, String> { throw thrown } } }
        assertSame(thrown, failure)
    }
}
