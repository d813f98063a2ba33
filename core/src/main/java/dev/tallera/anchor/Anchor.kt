package dev.tallera.anchor

/** Marker for the environment whose effects an [Anchor]'s actions run. */
public interface Effect

/** Marker for the state that an [Anchor] holds and the UI renders. */
public interface ViewState

/** What every block run by an [Anchor] sees: its effects [R] and its state [S]. */
public interface BaseAnchorScope<R : Effect, S : ViewState> {
    /** The effect environment. */
    public val effectScope: R

    /** The current state. */
    public val state: S

    /** Replaces the state with [reducer] applied to it. */
    public fun reduce(reducer: S.() -> S)

    /** Sends a one-off message to the UI. */
    public fun signal(signal: () -> Any)
}

/**
 * Holds a [ViewState] [S] and runs actions on [R]. A domain error [Err] given to [raise] goes to
 * the onDomainError handler; one given to [orDie] is a defect and goes to the defect handler.
 */
public interface Anchor<R : Effect, S : ViewState, Err> : BaseAnchorScope<R, S> {
    /** Ends the action with the domain error [error]. */
    public fun raise(error: Err): Nothing = throw RaisedException(error)

    /** Ends the action with [error] as a defect. */
    public fun orDie(error: Err): Nothing =
        throw error as? Throwable ?: IllegalStateException("Anchor died on $error")
}

/** Carries a raised domain [error] out of an action. */
public class RaisedException(public val error: Any?) : RuntimeException("Raised: $error")
