package dev.tallera.anchor.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.viewmodel.ContainerViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What RememberAnchor and PreviewAnchor content reads. */
public interface AnchorStateScope<S : ViewState> {
    /** The current state; content that reads it is recomposed when it changes. */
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
    staticCompositionLocalOf { error("localSignals is only provided inside RememberAnchor") }

/** The enclosing RememberAnchor's [ContainerViewModel], whose launch runs actions. */
public val localAnchor: ProvidableCompositionLocal<ContainerViewModel> =
    staticCompositionLocalOf { error("localAnchor is only provided inside RememberAnchor") }
