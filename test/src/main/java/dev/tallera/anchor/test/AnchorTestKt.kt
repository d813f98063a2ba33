package dev.tallera.anchor.test

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RememberAnchorScope
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.test.scopes.AnchorSequenceTestScope
import dev.tallera.anchor.test.scopes.AnchorTestScope
import dev.tallera.anchor.test.scopes.assert
import dev.tallera.anchor.test.scopes.assertSequence
import kotlinx.coroutines.test.runTest

@Deprecated("Replaced by AnchorTest.kt", level = DeprecationLevel.HIDDEN)
public inline fun <reified R : Effect, reified S : ViewState, reified Err> runAnchorTest(
  noinline builder: (RememberAnchorScope) -> Anchor<R, S, Err>,
  noinline block: suspend AnchorTestScope<R, S, Err>.() -> Unit
) {
  // runTest gives the suspending block a coroutine to run in and skips delays using virtual time.
  runTest {
    // Each test builds its own scope, so recorded expectations never carry over between runs.
    val scope = AnchorTestScope(builder)
    // The block only sets up the scope; nothing is checked until it returns and assert runs.
    scope.block()

    // Runs the action given to on() and checks the recorded actions and handlers against verify()
    scope.assert()
  }
}

@Deprecated("Replaced by AnchorTest.kt", level = DeprecationLevel.HIDDEN)
public inline fun <reified R : Effect, reified S : ViewState, reified Err> runAnchorSequenceTest(
  noinline builder: (RememberAnchorScope) -> Anchor<R, S, Err>,
  noinline block: suspend AnchorSequenceTestScope<R, S, Err>.() -> Unit
) {
  runTest {
    val scope = AnchorSequenceTestScope(builder)
    scope.block()

    // Runs every step in order, carrying the state of one step into the next
    scope.assertSequence()
  }
}
