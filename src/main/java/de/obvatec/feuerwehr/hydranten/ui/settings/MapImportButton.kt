/*
 * Imports a map copy from a URI the caller staged earlier. A tap takes and clears the staged URI,
 * then imports in the caller's scope under the name from the dialog. Success clears the message
 * and calls onDataChanged, while failure shows the error text.
 */
package de.obvatec.feuerwehr.hydranten.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.obvatec.feuerwehr.hydranten.map.UserMapImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MapImportButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDataChanged: () -> Unit,
    private val pendingMapUri: MutableState<Uri?>,
    private val mapNameDialog: MutableState<String>,
    private val infoMessage: MutableState<String?>,
    private val listEpoch: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(scope, context, onDataChanged) {
                onClick@{
                    // With no URI staged the tap does nothing; clearing it right after keeps a
                    // repeated tap from importing twice.
                    val uri = pendingMapUri.value ?: return@onClick
                    pendingMapUri.value = null
                    scope.launch {
                        // Blank names fall back to "Import", so a name of "  " gives "Import".
                        val mapName = mapNameDialog.value.ifBlank { "Import" }
                        UserMapImport.importMapCopyFromUri(context, uri, mapName)
                            .onSuccess {
                                infoMessage.value = null
                                listEpoch.intValue++
                                onDataChanged()
                            }.onFailure { e ->
                                infoMessage.value = e.message ?: "Import fehlgeschlagen."
                                // Both outcomes increment listEpoch, so anything observing that
                                // counter sees a change after either result.
                                listEpoch.intValue++
                            }
                    }
                }
            },
        ) { Text("Importieren") }
    }
}
