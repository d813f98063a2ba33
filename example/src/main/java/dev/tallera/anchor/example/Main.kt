/*
 * Desktop demo: each click on a line of text launches an action on a remembered anchor that counts
 * up to three. A raised limit error is written into the state by onDomainError, so the text shows
 * it.
 */
package dev.tallera.anchor.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.singleWindowApplication
import dev.tallera.anchor.Effect
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.anchor
import dev.tallera.anchor.compose.RememberAnchor
import dev.tallera.anchor.compose.localAnchor

private object NoEffects : Effect

private data class Counter(val count: Int = 0, val error: String? = null) : ViewState

/** Opens a window whose count a click raises, up to three. */
public fun main(): Unit = singleWindowApplication(title = "Anchor") {
    RememberAnchor({
        anchor<NoEffects, Counter, String>({ NoEffects }, { Counter() }, onDomainError = { scope, error ->
            scope.reduce { copy(error = error) }
        })
    }) { scope ->
        val anchor = localAnchor.current
        // The local is read during composition, above, because this click lambda runs outside
        // composition.
        val click = Modifier.clickable {
            anchor.launch<NoEffects, Counter, String> {
                // Trace: three clicks give count 3, and the fourth raises, so the count stays 3
                // and the error text appears.
                if (state.count >= 3) raise("Limit of 3 reached")
                reduce { copy(count = count + 1) }
            }
        }
        BasicText("Count: ${scope.state.count} ${scope.state.error.orEmpty()}", click)
    }
}
