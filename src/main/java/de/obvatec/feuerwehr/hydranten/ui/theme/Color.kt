package de.obvatec.feuerwehr.hydranten.ui.theme

import androidx.compose.ui.graphics.Color

/** Container colour of the app bars (fire-service red; their text and icons are white). */
val einsatzInfoAppBarContainer = Color(0xFFB71C1C)
