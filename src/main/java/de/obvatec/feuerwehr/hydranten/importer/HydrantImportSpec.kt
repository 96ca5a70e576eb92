package de.obvatec.feuerwehr.hydranten.importer

/** ID des mitgelieferten Hydranten-Datensatzes. */
object HydrantImportSpec {
    /**
     * Changing this makes earlier bundled rows count as other data, which is never replaced.
     */
    const val BUNDLED_DATASET_ID: String = "asset-bundled"
}
