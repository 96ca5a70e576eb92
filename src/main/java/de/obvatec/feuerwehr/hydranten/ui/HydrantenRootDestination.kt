/*
 * The two screens HydrantenFeatureRoot switches between, sealed so its when stays exhaustive.
 */
package de.obvatec.feuerwehr.hydranten.ui

sealed interface HydrantenRootDestination {
    data object Map : HydrantenRootDestination
    data object Settings : HydrantenRootDestination
}
