package dev.tallera.anchor.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.tallera.anchor.Anchor
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RememberAnchorScope
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.viewmodel.ContainerViewModel
import dev.tallera.anchor.viewmodel.anchorContainerViewModelFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows UI content for previewing an [Anchor]'s [ViewState] [S]. The state is fixed and no
 * [Anchor] is created.
 *
 * @param state state which will be previewed w/ UI
 * @param content UI content to show, should use [S] as the corresponding [ViewState]
 */
@Composable
public fun <S : ViewState> PreviewAnchor(
    state: S,
    content: @Composable (AnchorStateScope<S>) -> Unit,
) {
    content(AnchorStateScopeImpl(MutableStateFlow(state)))
}

/**
 * Creates an [Anchor] held by a [ContainerViewModel], and renders its [S] with [content]. The
 * [Anchor]'s signals and the [Anchor] itself are provided to [content] through composition locals.
 *
 * @param scope functional scope for instantiating [Anchor]. The only parameter is the
 * [RememberAnchorScope] instance itself.
 * @param customKey optional string used as the ViewModel key, which determines if a unique or
 * shared [Anchor] is used (default = null, which falls back to the qualified name of [S]).
 * @param content UI content to show.
 */
@Composable
public inline fun <reified S : ViewState, R : Effect> RememberAnchor(
    noinline scope: RememberAnchorScope.() -> Anchor<R, S, *>,
    customKey: String? = null,
    noinline content: @Composable (AnchorStateScope<S>) -> Unit,
) {
    // without a custom key the ViewModel key is the S class's name
    val key = customKey ?: S::class.qualifiedName ?: ""

    // keep a stable reference for the Anchor factory across recompositions
    val rememberedScope: RememberAnchorScope.() -> Anchor<R, S, *> = remember(scope) {
        { scope() }
    }
    // A new scope lambda after the ViewModel exists is never invoked, because the stored instance
    // is reused.
    val factory = anchorContainerViewModelFactory(rememberedScope)
    // The ViewModel store returns an existing ContainerViewModel for the same key, so calls
    // sharing a key (by default, the same S) share one Anchor, and the factory runs only when none
    // exists yet.
    val containerViewModel = viewModel<ContainerViewModel>(
        key = key,
        factory = factory,
    )

    // keep a stable reference for the state flow
    val stateFlow = remember(containerViewModel) {
        containerViewModel.viewState
    }

    // keep a stable reference for the signal flow
    val signalFlow = remember(containerViewModel) {
        containerViewModel.signals
    }

    // The scope is rebuilt only when the flow instance changes, so content keeps receiving the
    // same object across recompositions.
    val stateScope = remember(stateFlow) {
        AnchorStateScopeImpl<S>(stateFlow)
    }

    // These locals are visible only inside content, not to siblings of this call.
    CompositionLocalProvider(
        localSignals provides signalFlow, localAnchor provides containerViewModel
    ) {
        content(stateScope)
    }
}

/** What RememberAnchor and PreviewAnchor content reads. */
public interface AnchorStateScope<S : ViewState> {
    /** The current state; reading it recomposes on change. */
    public val state: S
        @Composable get
}

@PublishedApi
internal class AnchorStateScopeImpl<S : ViewState>(private val stateFlow: StateFlow<ViewState>) : AnchorStateScope<S> {
    @Suppress("UNCHECKED_CAST")
    override val state: S
        @Composable get() = stateFlow.collectAsState().value as S
}

/** The signals of the enclosing RememberAnchor's Anchor. */
public val localSignals: ProvidableCompositionLocal<Flow<Any>> =
    staticCompositionLocalOf { error("localSignals is read outside RememberAnchor") }

/** The enclosing RememberAnchor's [ContainerViewModel]; launch runs actions. */
public val localAnchor: ProvidableCompositionLocal<ContainerViewModel> =
    staticCompositionLocalOf { error("localAnchor is read outside RememberAnchor") }
