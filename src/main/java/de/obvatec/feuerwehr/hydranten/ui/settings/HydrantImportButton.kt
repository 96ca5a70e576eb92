/*
 * Imports a hydrant dataset from a source the caller staged earlier. A tap takes the staged URI
 * and KMZ flag and clears them. It then imports in the caller's scope under the name from the
 * dialog and reports the result through the message and epoch states that the caller owns.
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
import de.obvatec.feuerwehr.hydranten.importer.HydrantDatasetImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class HydrantImportButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDataChanged: () -> Unit,
    private val pendingHydrant: MutableState<Pair<Uri, Boolean>?>,
    private val hydrantNameDialog: MutableState<String>,
    private val infoMessage: MutableState<String?>,
    private val listEpoch: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(scope, context, onDataChanged) {
                onClick@{
                    // The pending pair holds the source URI and the KMZ flag; with nothing
                    // pending the tap is ignored.
                    val (uri, isKmz) = pendingHydrant.value ?: return@onClick
                    // The pending value is cleared before launching, so a repeated tap finds
                    // nothing pending and starts no second import.
                    pendingHydrant.value = null
                    scope.launch {
                        // A blank or whitespace-only name becomes "Import".
                        val datasetName = hydrantNameDialog.value.ifBlank { "Import" }
                        HydrantDatasetImporter.importFromUri(context, uri, datasetName, isKmz)
                            .onSuccess {
                                infoMessage.value = null
                                listEpoch.intValue++
                                onDataChanged()
                            }.onFailure { e ->
                                infoMessage.value = e.message ?: "Import fehlgeschlagen."
                                // The epoch is bumped on failure too, but onDataChanged runs only
                                // after a successful import.
                                listEpoch.intValue++
                            }
                    }
                }
            },
        ) { Text("Importieren") }
    }
}
