package dev.tallera.anchor

/** Builds the [Anchor] that a RememberAnchor or an Anchor test runs; [anchor] is its typed form. */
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

// Handlers typed for R, S and Err are only ever called with the Anchor and errors of that type.
@Suppress("UNCHECKED_CAST")
private fun <T> Any?.cast(): T = this as T
