package dev.tallera.anchor.test

/** Marks Anchor's test API, which may still change. */
@RequiresOptIn(message = "Anchor's test API may still change.")
@Target(AnnotationTarget.FUNCTION)
public annotation class ExperimentalAnchor
