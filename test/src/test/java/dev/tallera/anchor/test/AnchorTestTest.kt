/*
 * Exercises the test helpers with an increment action. It raises "limit" once the count reaches
 * two; otherwise it adds one, appends the new count to the Saved effect scope and signals it.
 * Single-block tests pass or fail by comparing that action with verify, and the sequence test
 * carries state and givens from one step to the next.
 */
package dev.tallera.anchor.test

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.anchor
import dev.tallera.anchor.test.scopes.AnchorStep
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

@OptIn(ExperimentalAnchor::class)
class AnchorTestTest {
    class Saved(val counts: MutableList<Int> = mutableListOf()) : Effect
    data class Count(val n: Int) : ViewState

    private val increment: suspend Anchor<Saved, Count, String>.() -> Unit = {
        if (state.n >= 2) raise("limit")
        reduce { copy(n = n + 1) }
        effectScope.counts += state.n
        signal { "count ${state.n}" }
    }

    private fun runIncrement(
        action: suspend Anchor<Saved, Count, String>.() -> Unit = increment,
        expect: AnchorStep<Saved, Count, String>.() -> Unit,
    ) = runAnchorTest({ anchor({ Saved() }, { Count(0) }) }) {
        on(action)
        verify(expect)
    }

    @Test
    fun singleBlockPassesWhenTheActionDidWhatVerifySays() = runIncrement {
        reduce { Count(1) }
        // Checked at its place between the reduce and the signal, when counts already holds the
        // new value 1.
        effect { assertEquals(listOf(1), counts) }
        signal { "count 1" }
    }

    @Test
    fun sequenceCarriesStateAndUsesGivens() = runAnchorSequenceTest({ anchor({ Saved() }, { Count(0) }) }) {
        given {
            initState = Count(1)
            effect { counts += 0 }
        }
        on(increment)
        verify {
            reduce { Count(2) }
            // The given's effect put 0 into counts before the action appended 2.
            effect { assertEquals(listOf(0, 2), counts) }
            signal { "count 2" }
        }
        given { onDomainError = { scope, _ -> scope.reduce { Count(0) } } }
        on(increment)
        verify {
            // The state carried over is Count(2), so increment raises. The given's handler then
            // resets the count to 0, which is recorded as a reduce after the raise.
            raise("limit")
            reduce { Count(0) }
            onDomainError { assertEquals("limit", it) }
        }
    }

    @Test
    fun verifyFailsWhenTheActionDiffers() {
        // wrong state
        assertFails { runIncrement { reduce { Count(5) }; signal { "count 1" } } }
        // missing action
        assertFails { runIncrement { reduce { Count(1) } } }
        // impure reducer
        var calls = 0
        // The reducer returns a new count on each call, and this is expected to fail even though
        // its first call gives Count(1).
        assertFails { runIncrement({ reduce { Count(++calls) } }) { reduce { Count(1) } } }
        // unexpected defect
        assertFails { runIncrement({ error("broken") }) {} }
        // failing assertion
        assertFails { runIncrement({ raise("limit") }) { raise("limit"); onDomainError { assertEquals("other", it) } } }
    }
}
