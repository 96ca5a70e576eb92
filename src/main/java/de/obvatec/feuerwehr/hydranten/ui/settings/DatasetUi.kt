package de.obvatec.feuerwehr.hydranten.ui.settings

import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity

/**
 * Pairs a dataset entity with a count; equality compares both fields.
 */
private data class DatasetUi(
    val entity: HydrantDatasetEntity,
    val count: Int
)
