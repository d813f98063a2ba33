package dev.tallera.anchor

/** Marks an [Anchor]'s effect environment. */
public interface Effect

/** Marks the state that an [Anchor] holds. */
public interface ViewState

/** What every block that an [Anchor] runs sees. */
public interface BaseAnchorScope<R : Effect, S : ViewState> {
    /** The effect environment. */
    public val effectScope: R

    /** The current state. */
    public val state: S

    /** Applies [reducer] to the state. */
    public fun reduce(reducer: S.() -> S)

    /** Sends a one-off message to the UI. */
    public fun signal(signal: () -> Any)
}

/** Holds a state [S] and runs actions on [R]; [raise] reports a domain error, [orDie] a defect. */
public interface Anchor<R : Effect, S : ViewState, Err> : BaseAnchorScope<R, S> {
    /** Ends the action with the domain error [error]. */
    public fun raise(error: Err): Nothing = throw RaisedException(error)

    /** Ends the action with [error] as a defect. */
    public fun orDie(error: Err): Nothing =
        throw error as? Throwable ?: IllegalStateException("Anchor died on $error")
}

/** Carries a raised domain [error] out of an action. */
public class RaisedException(public val error: Any?) : RuntimeException("Raised: $error")

/** Builds an [Anchor]; [anchor] is its typed form. */
public interface RememberAnchorScope {
    /** Creates an [Anchor] from untyped parts; call [anchor] instead. */
    public fun create(
        effectScope: () -> Effect,
        initialState: () -> ViewState,
        init: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
        onDomainError: (suspend (BaseAnchorScope<*, *>, Any?) -> Unit)?,
        defect: (suspend (BaseAnchorScope<*, *>, Throwable) -> Unit)?,
        subscriptions: (suspend BaseAnchorScope<*, *>.() -> Unit)?,
    ): Anchor<*, *, *>
}

/**
 * Creates an [Anchor] on [effectScope] starting at [initialState]. [init] and then [subscriptions]
 * are launched on creation; raised errors go to [onDomainError], other failures to [defect].
 */
public fun <R : Effect, S : ViewState, Err> RememberAnchorScope.anchor(
    effectScope: () -> R,
    initialState: () -> S,
    init: (suspend BaseAnchorScope<R, S>.() -> Unit)? = null,
    onDomainError: (suspend (BaseAnchorScope<R, S>, Err) -> Unit)? = null,
    defect: (suspend (BaseAnchorScope<R, S>, Throwable) -> Unit)? = null,
    subscriptions: (suspend BaseAnchorScope<R, S>.() -> Unit)? = null,
): Anchor<R, S, Err> =
    create(effectScope, initialState, init.cast(), onDomainError.cast(), defect.cast(), subscriptions.cast()).cast()

// Erased at run time; the handlers only ever get R, S and Err.
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.cast(): T = this as T
