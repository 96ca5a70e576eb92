package de.obvatec.feuerwehr.hydranten.standalone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import de.obvatec.feuerwehr.hydranten.ui.HydrantenFeatureRoot

class HydrantenMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Wraps HydrantenFeatureRoot so any Material3 components under it read this theme's colors and
            // typography.
            MaterialTheme {
                HydrantenFeatureRoot()
            }
        }
    }
}
