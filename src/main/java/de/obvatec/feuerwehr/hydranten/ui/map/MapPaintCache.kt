/*
 * Provides shared mapsforge Paint objects for hydrant markers, the location indicator and a
 * highlight outline, each built on first access through AndroidGraphicFactory and then reused.
 * Because every property is lazy, AndroidGraphicFactory must be initialized before any of them is
 * first read. Callers afterwards share the same instances, so changing one Paint changes every
 * drawing that uses it.
 */
package de.obvatec.feuerwehr.hydranten.ui.map

import android.graphics.Color
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * Cached Paints, damit wir pro Marker/Overlay nicht erneut `createPaint()` aufrufen.
 */
internal object MapPaintCache {
    /**
     * Lazy's default mode synchronizes first creation, so concurrent readers get one instance.
     */
    val hydrantFill: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.RED
            setStyle(Style.FILL)
        }
    }

    val hydrantStroke: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.WHITE
            strokeWidth = 3f
            setStyle(Style.STROKE)
        }
    }

    val locationFill: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.argb(60, 33, 150, 243) // blau (transparent)
            setStyle(Style.FILL)
        }
    }

    val locationStroke: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            // Same blue as the fill, but alpha 220 of 255 keeps the outline nearly opaque.
            color = Color.argb(220, 33, 150, 243)
            strokeWidth = 3f
            setStyle(Style.STROKE)
        }
    }

    val locationDotFill: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.argb(255, 33, 150, 243)
            setStyle(Style.FILL)
        }
    }

    /**
     * Alpha 0 makes this fill invisible, so only the highlight stroke shows.
     */
    val highlightTransparentFill: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.argb(0, 0, 0, 0)
            setStyle(Style.FILL)
        }
    }

    val highlightStroke: Paint by lazy {
        AndroidGraphicFactory.INSTANCE.createPaint().apply {
            color = Color.argb(230, 33, 150, 243)
            strokeWidth = 5f
            setStyle(Style.STROKE)
        }
    }
}
