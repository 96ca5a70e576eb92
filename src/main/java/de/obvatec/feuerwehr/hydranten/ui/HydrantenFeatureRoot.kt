/*
 * Switches the hydrant feature between two screens: a map with a search field and a settings
 * screen. The text typed in the field goes straight to MapScreen as its query. The field's
 * measured height is fed back to MapScreen as a negative offset for its controls. Settings returns
 * through onBack and reports data changes by bumping a counter, which MapScreen receives as
 * reloadKey. All of this state uses remember, not rememberSaveable, so it resets when the activity
 * is recreated.
 */
package de.obvatec.feuerwehr.hydranten.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import de.obvatec.feuerwehr.hydranten.ui.map.MapScreen
import de.obvatec.feuerwehr.hydranten.ui.settings.HydrantenSettingsScreen
import de.obvatec.feuerwehr.hydranten.ui.theme.einsatzInfoAppBarContainer

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HydrantenFeatureRoot() {
    // Starts on Map. Only the settings icon and the onBack callback change it.
    var destination by remember { mutableStateOf<HydrantenRootDestination>(HydrantenRootDestination.Map) }
    // Only the change in value matters to MapScreen, not the number itself. For example, two data
    // changes in Settings move it from 0 to 2.
    var dataRefreshToken by remember { mutableIntStateOf(0) }
    // setQuery is passed directly as onValueChange, so each keystroke updates query and recomposes
    // MapScreen with the new text.
    val (query, setQuery) = remember { mutableStateOf("") }
    // Read during composition so the onSizeChanged lambda below can convert pixels to dp.
    val density = LocalDensity.current
    // Stays 0 dp until the field is first measured, so the first map controls offset is -8 dp.
    val (searchHeightDp, setSearchHeightDp) = remember { mutableStateOf(0.dp) }

    // Every remember above sits outside this when, so query, the measured height and the token
    // survive a trip to Settings and back.
    when (destination) {
        HydrantenRootDestination.Map -> {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = { Text("Hydranten") },
                        actions = {
                            IconButton(onClick = { destination = HydrantenRootDestination.Settings }) {
                                // The contentDescription is the label screen readers announce for
                                // this icon-only button.
                                Icon(imageVector = Icons.Filled.Settings, contentDescription = "Einstellungen")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = einsatzInfoAppBarContainer,
                            titleContentColor = Color.White,
                            actionIconContentColor = Color.White,
                            navigationIconContentColor = Color.White,
                        ),
                    )
                },
            ) { innerPadding ->
                Column(modifier = Modifier.padding(innerPadding)) {
                    // onSizeChanged reports pixels. At density 3, a 168 px field becomes 56 dp.
                    // Storing that value triggers a recomposition that updates controlsYOffset.
                    OutlinedTextField(
                        value = query,
                        onValueChange = setQuery,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onSizeChanged { size ->
                                setSearchHeightDp(with(density) { size.height.toDp() })
                            },
                        label = { Text("Adresse oder Hydranten-ID") },
                        singleLine = true,
                    )
                    // This 8 dp must match the 8 dp added into controlsYOffset below.
                    Spacer(modifier = Modifier.height(8.dp))
                    // weight(1f) gives the map all height left after the field and spacer. With a
                    // 56 dp field the controls offset is -(56 + 8) = -64 dp.
                    MapScreen(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        query = query,
                        // Shift up by the search field height plus the spacer above the map
                        controlsYOffset = -(searchHeightDp + 8.dp),
                        reloadKey = dataRefreshToken,
                    )
                }
            }
        }
        // The settings screen replaces the whole map Scaffold rather than overlaying it.
        HydrantenRootDestination.Settings -> {
            // Each onDataChanged call increments the token, so MapScreen sees a new reloadKey once
            // the map is shown again.
            HydrantenSettingsScreen(
                onBack = { destination = HydrantenRootDestination.Map },
                onDataChanged = { dataRefreshToken++ },
            )
        }
    }
}
