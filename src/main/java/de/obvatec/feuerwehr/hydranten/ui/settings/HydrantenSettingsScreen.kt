/*
 * Shows a settings screen that lists offline map regions and hydrant datasets from the app
 * database, and lets the user import, activate and delete them. A counter in listEpoch is the key
 * of a LaunchedEffect. Each successful change bumps it, which restarts the effect and reloads both
 * lists from the DAOs, while onDataChanged tells the caller that data changed. File pickers only
 * record a pending Uri. A non-null pending value or delete target makes the matching AlertDialog
 * appear, and its confirm button clears that state before launching the import or delete on
 * Dispatchers.IO. Results and errors land in infoMessage, which is shown as the last list item
 * until dismissed.
 */
package de.obvatec.feuerwehr.hydranten.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.obvatec.feuerwehr.hydranten.BuildConfig
import de.obvatec.feuerwehr.hydranten.R
import de.obvatec.feuerwehr.hydranten.data.DbProvider
import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity
import de.obvatec.feuerwehr.hydranten.data.MapRegionEntity
import de.obvatec.feuerwehr.hydranten.importer.HydrantDatasetImporter
import de.obvatec.feuerwehr.hydranten.importer.HydrantImportSpec
import de.obvatec.feuerwehr.hydranten.map.MapActiveRegionStore
import de.obvatec.feuerwehr.hydranten.map.MapRegionBootstrap
import de.obvatec.feuerwehr.hydranten.map.UserMapImport
import de.obvatec.feuerwehr.hydranten.ui.theme.einsatzInfoAppBarContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HydrantenSettingsScreen(
    onBack: () -> Unit,
    onDataChanged: () -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Only its changes matter: the value is the key of the loading effect, so any increment
    // restarts it, and nothing else reads it.
    val listEpoch = remember { mutableIntStateOf(0) }
    val regions = remember { mutableStateOf<List<MapRegionEntity>>(emptyList()) }
    val datasets = remember { mutableStateOf<List<DatasetUi>>(emptyList()) }
    // Seeded from the store so the first frame already highlights the stored region; the loading
    // effect reads it again after each reload.
    val activeRegion = remember { mutableStateOf(MapActiveRegionStore.getActiveRegionId(context)) }

    // Text of the map name field; it is reset to empty on each new pick so an earlier name is not
    // carried over.
    val mapNameDialog = remember { mutableStateOf("") }
    // A non-null value opens the map name dialog, and clearing it closes that dialog.
    val pendingMapUri = remember { mutableStateOf<Uri?>(null) }
    // Pairs the picked Uri with the KMZ flag worked out at pick time; a non-null value opens the
    // dataset name dialog.
    val pendingHydrantImport = remember { mutableStateOf<Pair<Uri, Boolean>?>(null) }
    val hydrantNameDialog = remember { mutableStateOf("") }
    // Delete target for a dataset; a non-null value opens its confirmation dialog, just as
    // mapToDelete does for regions.
    val datasetToDelete = remember { mutableStateOf<HydrantDatasetEntity?>(null) }
    val mapToDelete = remember { mutableStateOf<MapRegionEntity?>(null) }
    // Result or error text shown at the end of the list; null hides it.
    val infoMessage = remember { mutableStateOf<String?>(null) }

    // Reloads regions and datasets whenever listEpoch is bumped.
    LaunchedEffect(listEpoch.intValue) {
        // Awaited before the region query, so the region list is read only after ensure has
        // finished.
        MapRegionBootstrap.ensure(context)
        val db = DbProvider.get(context)
        regions.value = db.mapRegionDao().getAll()
        val ds = db.hydrantDatasetDao().getAll()
        val hydrantDao = db.hydrantDao()
        // Runs one countForDataset query per dataset; the counts are taken at load time and change
        // only on the next reload.
        datasets.value = ds.map { d ->
            DatasetUi(d, hydrantDao.countForDataset(d.datasetId))
        }
        // Re-read here so that a region id cleared in the store, as after deleting the active map,
        // shows up in the highlight.
        activeRegion.value = MapActiveRegionStore.getActiveRegionId(context)
    }

    // Cancelling the picker yields null, which leaves all state untouched.
    val pickMapLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            mapNameDialog.value = ""
            pendingMapUri.value = uri
        }
    }

    val pickHydrantLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // The KMZ flag is decided by name only and ignores case, so a segment like
            // "Hydranten.KMZ" gives true. The full Uri string is checked as well, for Uris whose
            // last segment does not end in the extension.
            val isKmz = uri.lastPathSegment?.lowercase()?.endsWith(".kmz") == true ||
                uri.toString().lowercase().endsWith(".kmz")
            // Suggests the file name without its last extension as the dataset name:
            // "kreis.hydranten.kml" becomes "kreis.hydranten". A segment with no dot is kept
            // whole, and a missing segment gives an empty name.
            hydrantNameDialog.value = uri.lastPathSegment?.substringBeforeLast('.').orEmpty()
            pendingHydrantImport.value = uri to isKmz
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.hydranten_settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.app_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = einsatzInfoAppBarContainer,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.settings_dienste_intro_hydranten),
                )
            }
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.hydranten_official_maps_title),
                        )
                        Text(
                            text = stringResource(R.string.hydranten_official_maps_hint),
                        )
                        Text(
                            text = stringResource(R.string.hydranten_official_maps_hint_more),
                        )
                        // The help address comes from the build configuration and is opened
                        // through the platform Uri handler.
                        TextButton(
                            onClick = { uriHandler.openUri(BuildConfig.HYDRANTEN_OFFICIAL_MAPS_HELP_URL) },
                        ) {
                            Text(stringResource(R.string.hydranten_official_maps_open_help))
                        }
                    }
                }
            }
            item {
                Text(
                    text = stringResource(R.string.hydranten_maps_section),
                )
            }
            item {
                Button(onClick = { pickMapLauncher.launch(arrayOf("*/*")) }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.hydranten_add_map))
                }
            }
            // Keyed by regionId, which must be unique within the list because LazyColumn rejects
            // duplicate keys; the active region gets the secondaryContainer color.
            items(regions.value, key = { it.regionId }) { r ->
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (r.regionId == activeRegion.value) {
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                    ),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(r.displayName)
                        Text(
                            text = stringResource(R.string.hydranten_map_revision, r.mapFileName),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Writes the choice to the store and sets the local state directly,
                            // without a reload, so the highlight and label switch at once.
                            IconButton(onClick = {
                                MapActiveRegionStore.setActiveRegionId(context, r.regionId)
                                activeRegion.value = r.regionId
                                onDataChanged()
                            }) {
                                Icon(Icons.Default.Star, contentDescription = stringResource(R.string.hydranten_dataset_mark_active))
                            }
                            Text(
                                text = stringResource(
                                    if (r.regionId == activeRegion.value) {
                                        R.string.hydranten_dataset_active
                                    } else {
                                        R.string.hydranten_dataset_mark_active
                                    },
                                ),
                            )
                        }
                        // Only records the target; the confirmation dialog below performs the
                        // delete.
                        TextButton(onClick = { mapToDelete.value = r }) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                            Spacer(Modifier.width(4.dp))
                            Text(stringResource(R.string.hydranten_delete_map))
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.hydranten_datasets_section),
                )
            }
            item {
                Button(onClick = { pickHydrantLauncher.launch(arrayOf("*/*")) }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.hydranten_import_dataset))
                }
            }
            // Keyed by datasetId, which likewise must be unique among the loaded datasets.
            items(datasets.value, key = { it.dataset.datasetId }) { item ->
                val ds = item.dataset
                // Compares the dataset id with the active id read straight from the store each
                // time this item composes, not with the activeRegion state.
                val active = ds.datasetId == MapActiveRegionStore.getActiveRegionId(context)
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (active) {
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                    ),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(ds.displayName)
                        Text(
                            text = stringResource(R.string.hydranten_dataset_meta, item.hydrantCount, ds.createdAtEpochMs),
                        )
                        // The bundled dataset is labeled as the system fallback only while it is
                        // not the active one.
                        if (ds.datasetId == HydrantImportSpec.BUNDLED_DATASET_ID && !active) {
                            Text(
                                text = stringResource(R.string.hydranten_system_fallback_labeled),
                            )
                        }
                        // The bundled dataset gets no delete button, so it cannot be removed from
                        // this screen.
                        if (ds.datasetId != HydrantImportSpec.BUNDLED_DATASET_ID) {
                            TextButton(onClick = { datasetToDelete.value = ds }) {
                                Icon(Icons.Default.Delete, contentDescription = null)
                                Spacer(Modifier.width(4.dp))
                                Text(stringResource(R.string.hydranten_delete_map))
                            }
                        }
                    }
                }
            }
            // Added as the last list item only while a message is set; OK sets it to null, which
            // drops the item on the next composition.
            infoMessage.value?.let { msg ->
                item {
                    Text(msg)
                    TextButton(onClick = { infoMessage.value = null }) {
                        Text(stringResource(R.string.app_ok))
                    }
                }
            }
        }
    }

    // The lambda captures the Uri, so the import still has it after pendingMapUri is cleared to
    // close the dialog.
    pendingMapUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingMapUri.value = null },
            title = { Text(stringResource(R.string.hydranten_import_map)) },
            text = {
                OutlinedTextField(
                    value = mapNameDialog.value,
                    onValueChange = { mapNameDialog.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.hydranten_map_display_name_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val name = mapNameDialog.value.trim()
                        pendingMapUri.value = null
                        scope.launch {
                            // The trimmed name, which may be empty, is passed on as it is. The
                            // copy runs on the IO dispatcher and comes back as a Result that fold
                            // handles in the calling coroutine.
                            val result = withContext(Dispatchers.IO) {
                                UserMapImport.importMapCopyFromUri(context, uri, name)
                            }
                            // On success, the counter bump reloads the lists after the import is
                            // complete; a map import has no count to report, so the message is
                            // cleared. On failure, the exception message is shown, or its
                            // toString() when the message is null.
                            result.fold(
                                onSuccess = {
                                    infoMessage.value = null
                                    listEpoch.intValue++
                                    onDataChanged()
                                },
                                onFailure = {
                                    infoMessage.value = it.message ?: it.toString()
                                },
                            )
                        }
                    },
                ) { Text(stringResource(R.string.app_save)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingMapUri.value = null }) { Text(stringResource(R.string.app_cancel)) }
            },
        )
    }

    // Destructures the pending pair so the dialog keeps both the Uri and the KMZ flag fixed at
    // pick time.
    pendingHydrantImport.value?.let { (uri, isKmz) ->
        AlertDialog(
            onDismissRequest = { pendingHydrantImport.value = null },
            title = { Text(stringResource(R.string.hydranten_import_dataset)) },
            text = {
                OutlinedTextField(
                    value = hydrantNameDialog.value,
                    onValueChange = { hydrantNameDialog.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.hydranten_dataset_display_name_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val name = hydrantNameDialog.value.trim()
                        pendingHydrantImport.value = null
                        scope.launch {
                            // If the screen leaves composition while this runs, the remembered
                            // scope is cancelled, and the steps after withContext do not run.
                            val result = withContext(Dispatchers.IO) {
                                HydrantDatasetImporter.importFromUri(context, uri, name, isKmz)
                            }
                            // context.getString is used because stringResource works only during
                            // composition. The success value fills the hydranten_import_ok
                            // placeholder, and the reload then lists the new dataset with its
                            // count.
                            result.fold(
                                onSuccess = {
                                    infoMessage.value = context.getString(R.string.hydranten_import_ok, it)
                                    listEpoch.intValue++
                                    onDataChanged()
                                },
                                onFailure = {
                                    infoMessage.value = it.message ?: it.toString()
                                },
                            )
                        }
                    },
                ) { Text(stringResource(R.string.app_save)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingHydrantImport.value = null }) { Text(stringResource(R.string.app_cancel)) }
            },
        )
    }

    // The target is cleared first, inside the confirm handler, so the dialog closes before the
    // delete starts.
    datasetToDelete.value?.let { ds ->
        AlertDialog(
            onDismissRequest = { datasetToDelete.value = null },
            title = { Text(stringResource(R.string.app_confirm)) },
            text = {
                Text(stringResource(R.string.hydranten_confirm_delete_dataset, ds.displayName))
            },
            confirmButton = {
                Button(
                    onClick = {
                        datasetToDelete.value = null
                        scope.launch {
                            // The dataset and its hydrants are deleted by datasetId. If the delete
                            // throws, the steps below are skipped, so the list is not reloaded and no
                            // message is shown.
                            withContext(Dispatchers.IO) {
                                HydrantDatasetImporter.deleteDataset(context, ds.datasetId)
                            }
                            // Bumped only after the delete has returned, so the reload cannot
                            // still see the removed dataset.
                            listEpoch.intValue++
                            onDataChanged()
                            // The reload never touches infoMessage, so this text stays until OK is
                            // pressed.
                            infoMessage.value = context.getString(R.string.hydranten_deleted)
                        }
                    },
                ) { Text(stringResource(R.string.app_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { datasetToDelete.value = null }) { Text(stringResource(R.string.app_cancel)) }
            },
        )
    }

    mapToDelete.value?.let { region ->
        AlertDialog(
            onDismissRequest = { mapToDelete.value = null },
            title = { Text(stringResource(R.string.app_confirm)) },
            text = {
                Text(stringResource(R.string.hydranten_confirm_delete_map, region.displayName))
            },
            confirmButton = {
                Button(
                    onClick = {
                        mapToDelete.value = null
                        scope.launch {
                            // Row and file go together. A built-in region is refused: its message is
                            // shown and nothing else happens.
                            val failure = withContext(Dispatchers.IO) {
                                // runCatching turns any exception from deleteRegion into a value,
                                // so a refusal or I/O error becomes a message instead of ending
                                // the coroutine with an exception.
                                runCatching { UserMapImport.deleteRegion(context, region.regionId) }.exceptionOrNull()
                            }
                            if (failure != null) {
                                infoMessage.value = failure.message ?: failure.toString()
                                return@launch
                            }
                            // Runs before the counter bump, so the reload, which re-reads the
                            // active id, already sees it cleared. Deleting a region that is not
                            // active leaves the stored choice alone.
                            if (MapActiveRegionStore.getActiveRegionId(context) == region.regionId) {
                                MapActiveRegionStore.clearActiveRegionId(context)
                            }
                            listEpoch.intValue++
                            onDataChanged()
                            // Set after the bump; as the reload leaves infoMessage alone, the
                            // message stays visible until dismissed.
                            infoMessage.value = context.getString(R.string.hydranten_deleted)
                        }
                    },
                ) { Text(stringResource(R.string.app_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { mapToDelete.value = null }) { Text(stringResource(R.string.app_cancel)) }
            },
        )
    }
}
