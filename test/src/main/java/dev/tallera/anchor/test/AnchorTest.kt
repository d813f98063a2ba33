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

/**
 * Entry point for single-block Anchor testing.
 *
 * @param builder Lambda that creates an [Anchor] using the provided [dev.tallera.anchor.RememberAnchorScope].
 * @param block DSL block receiving an [AnchorTestScope] for effect setup, [AnchorTestScope.on],
 *   and [AnchorTestScope.verify].
 */
@ExperimentalAnchor
public inline fun <reified R : Effect, reified S : ViewState, reified Err> runAnchorTest(
  noinline builder: RememberAnchorScope.() -> Anchor<R, S, Err>,
  noinline block: suspend AnchorTestScope<R, S, Err>.() -> Unit,
): Unit = runTest {
  // The block runs to completion before assert, so every effect setup, action and expectation it
  // records is in place when the checks start; it all runs inside runTest, so suspending calls use
  // the test scheduler.
  AnchorTestScope(builder)
    .apply { block() }
    .assert()
}

/**
 * Entry point for multi-step Anchor testing.
 *
 * @param builder Lambda that creates an [Anchor].
 * @param block DSL block receiving an [AnchorSequenceTestScope] for [AnchorSequenceTestScope.given],
 *   [AnchorSequenceTestScope.on], and [AnchorSequenceTestScope.verify].
 */
@ExperimentalAnchor
public inline fun <reified R : Effect, reified S : ViewState, reified Err> runAnchorSequenceTest(
  noinline builder: RememberAnchorScope.() -> Anchor<R, S, Err>,
  noinline block: suspend AnchorSequenceTestScope<R, S, Err>.() -> Unit,
): Unit = runTest {
  // Same order as the single-block test: all given, on and verify steps are recorded first, and
  // assertSequence checks them only after the block returns.
  AnchorSequenceTestScope(builder)
    .apply { block() }
    .assertSequence()
}

/** Marks Anchor's test API, which may still change. */
@RequiresOptIn
@Target(AnnotationTarget.FUNCTION)
public annotation class ExperimentalAnchor
