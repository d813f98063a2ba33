/*
 * Runs composables in a bare Recomposer with no UI tree. A broadcast frame clock drives
 * recomposition, and a fresh ViewModelStore is provided as the store owner. Each Counter records
 * the ContainerViewModel that its content receives. Tests then act on a recorded model directly
 * and flush snapshot changes and a frame before checking what the content saw.
 */
package dev.tallera.anchor.compose

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.anchor
import dev.tallera.anchor.viewmodel.ContainerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class RememberAnchorTest {
    object Env : Effect
    data class Count(val n: Int) : ViewState

    /**
     * The composables here emit no nodes and only read state and run effects, so every tree
     * operation can do nothing.
     */
    private object NoApplier : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    private val clock = BroadcastFrameClock()
    /**
     * Appended on every run of a Counter's content, recompositions included, so only the indexes
     * from the first composition are stable.
     */
    private val models = mutableListOf<ContainerViewModel>()

    init {
        // Both viewModelScope and the recomposer context need Dispatchers.Main, which a plain JVM
        // test lacks.
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    private fun TestScope.compose(content: @Composable () -> Unit) {
        // The clock becomes the recomposer's frame clock, so recomposition waits until a test
        // calls sendFrame.
        val context = backgroundScope.coroutineContext + Dispatchers.Main + clock
        val recomposer = Recomposer(context)
        // Launched in backgroundScope so that runTest cancels the recompose loop when the test
        // body ends.
        backgroundScope.launch(context) { recomposer.runRecomposeAndApplyChanges() }
        // A new store per call, so Counters in one composition can share a model but separate
        // tests never do.
        val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        Composition(NoApplier, recomposer).setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
        }
    }

    @Composable
    private fun Counter(key: String? = null, content: @Composable (AnchorStateScope<Count>) -> Unit = {}) =
        RememberAnchor({ anchor<Env, Count, String>({ Env }, { Count(0) }) }, key) {
            models += localAnchor.current
            content(it)
        }

    @Test
    fun contentRendersStateChangesAndSignals() = runTest {
        var shown = -1
        val signals = mutableListOf<Any>()
        compose {
            Counter {
                shown = it.state.n
                val signalFlow = localSignals.current
                LaunchedEffect(signalFlow) { signalFlow.collect { signals += it } }
            }
        }
        models[0].launch<Env, Count, String> {
            reduce { copy(n = 2) }
            signal { "reduced" }
        }
        // The reduce ran outside composition. Apply notifications invalidate the readers of the
        // changed state, and the frame then runs the recomposition, so shown is 2 when asserted.
        Snapshot.sendApplyNotifications()
        clock.sendFrame(0L)
        assertEquals(2, shown)
        assertEquals(listOf<Any>("reduced"), signals)
    }

    @Test
    fun sameKeySharesTheAnchorAndCustomKeyDoesNot() = runTest {
        compose {
            Counter()
            Counter()
            Counter("other")
        }
        // Both keyless Counters receive one model, while the key "other" gives a separate one.
        assertSame(models[0], models[1])
        assertNotSame(models[0], models[2])
    }

    @Test
    fun previewRendersItsState() = runTest {
        var shown = -1
        compose { PreviewAnchor(Count(3)) { shown = it.state.n } }
        // No frame is sent, so the previewed state must already show in the first composition.
        assertEquals(3, shown)
    }
}
