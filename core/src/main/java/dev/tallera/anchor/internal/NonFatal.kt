package dev.tallera.anchor.internal

import kotlin.coroutines.cancellation.CancellationException

/** False for failures that no handler may swallow: VM and linkage errors, interrupts, cancellation. */
public fun Throwable.isNonFatal(): Boolean = when (this) {
    is VirtualMachineError, is LinkageError, is InterruptedException, is CancellationException -> false
    else -> true
}
