/*
 * Immutable pairing of a dataset entity with a hydrant count; data-class equality compares both
 * fields.
 */
package de.obvatec.feuerwehr.hydranten.ui.settings

import de.obvatec.feuerwehr.hydranten.data.HydrantDatasetEntity

internal data class DatasetUi(
    val dataset: HydrantDatasetEntity,
    val hydrantCount: Int
)
