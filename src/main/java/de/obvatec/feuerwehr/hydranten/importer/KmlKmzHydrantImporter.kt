/*
 * Reads hydrant locations from KML, or from KMZ archives holding KML, into HydrantPlacemark
 * records, taken from bundled assets or from a caller's stream. Both sources go through
 * extractKmlFromKmz when zipped and then parseKml, a pull-parser loop that gathers each
 * Placemark's name, description and first coordinate tuple and drops placemarks whose coordinates
 * are invalid. Description markup is flattened by readKmlDescriptionContent and doubled labels are
 * removed by normalizeDescription. A SHA-256 hex fingerprint of the bundled asset is also offered,
 * and toEntity tags a parsed record with a dataset id.
 */
package de.obvatec.feuerwehr.hydranten.importer

import android.content.Context
import android.util.Xml
import de.obvatec.feuerwehr.hydranten.data.HydrantEntity
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

object KmlKmzHydrantImporter {

    private const val ASSET_KMZ_PATH = "hydrants/hydrants.kmz"
    private const val ASSET_KML_PATH = "hydrants/hydrants.kml"

    /**
     * Any failure on the KMZ path, such as a missing asset, no KML entry or a parse error, is
     * caught by runCatching and falls through to the plain KML asset. If that also fails, the
     * result is an empty list rather than an exception.
     */
    fun loadFromAssets(context: Context): List<HydrantPlacemark> {
        val mgr = context.assets
        val fromKmz = runCatching {
            mgr.open(ASSET_KMZ_PATH).use { input ->
                parseKml(extractKmlFromKmz(input))
            }
        }.getOrNull()
        // A KMZ that parses to an empty list still returns here, so the KML fallback runs only
        // when the KMZ step threw.
        if (fromKmz != null) return fromKmz

        val fromKml = runCatching {
            mgr.open(ASSET_KML_PATH).use { input ->
                parseKml(input)
            }
        }.getOrNull()
        return fromKml ?: emptyList()
    }

    /** Fingerprint der im APK gebündelten Standard-Hydranten (KMZ bevorzugt, sonst KML). */
    fun bundledAssetFingerprint(context: Context): String? {
        // Uses the same preference order as loadFromAssets: the first asset that opens and reads
        // fully supplies the hash, and null comes back only when both fail.
        for (path in listOf(ASSET_KMZ_PATH, ASSET_KML_PATH)) {
            val hash = runCatching {
                context.assets.open(path).use { input ->
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                    }
                    // Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256
                    // result gives a 64-character string.
                    digest.digest().joinToString("") { "%02x".format(it) }
                }
            }.getOrNull()
            if (hash != null) return hash
        }
        return null
    }

    /**
     * The caller's stream is closed here once parsing finishes or throws.
     */
    fun loadFromStream(input: InputStream, isKmz: Boolean): List<HydrantPlacemark> {
        return input.use { stream ->
            if (isKmz) parseKml(extractKmlFromKmz(stream))
            else parseKml(stream)
        }
    }

    /**
     * Returns the ZipInputStream positioned at the first non-directory entry whose lowercased name
     * ends in ".kml", so reads yield only that entry's bytes and later KML entries are ignored.
     * The zip is closed only when scanning throws or no such entry exists; otherwise the caller
     * owns it.
     */
    private fun extractKmlFromKmz(kmz: InputStream): InputStream {
        val zip = ZipInputStream(kmz)
        try {
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val n = entry.name.lowercase()
                if (n.endsWith(".kml")) return zip
            }
        } catch (e: Exception) {
            runCatching { zip.close() }
            throw e
        }
        zip.close()
        throw IllegalArgumentException("No KML found in KMZ")
    }

    private fun parseKml(input: InputStream): List<HydrantPlacemark> {
        val parser = Xml.newPullParser()
        // With namespaces off, tags are matched by their literal text, so "Placemark" matches only
        // unprefixed elements.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        val out = ArrayList<HydrantPlacemark>()
        var event = parser.eventType

        var name: String? = null
        var coords: String? = null
        var description: String? = null
        // The name, description and coordinates handlers act only while this flag is set, so name
        // elements outside a Placemark are ignored. The fields are reset at each Placemark start
        // so values never carry over between placemarks.
        var inPlacemark = false

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "Placemark" -> {
                            inPlacemark = true
                            name = null
                            coords = null
                            description = null
                        }
                        "name" -> if (inPlacemark) name = parser.nextText()
                        "description" -> if (inPlacemark) {
                            // This call consumes events through the matching closing description
                            // tag, so the outer loop's next() resumes after it.
                            description = readKmlDescriptionContent(parser)
                        }
                        "coordinates" -> if (inPlacemark) coords = parser.nextText()
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "Placemark" && inPlacemark) {
                        inPlacemark = false
                        // Placemarks without valid coordinates are skipped
                        run placemark@{
                            val coordTrim = coords?.trim()
                            if (coordTrim.isNullOrBlank()) return@placemark
                            // Only the first whitespace-separated tuple counts, in KML lon,lat
                            // order. For example, "8.68,50.11,0 8.69,50.12,0" gives lon 8.68 and
                            // lat 50.11, and the altitude is ignored.
                            val first = coordTrim.split(Regex("\\s+")).firstOrNull() ?: return@placemark
                            val tuple = first.split(",")
                            if (tuple.size < 2) return@placemark
                            val lon = tuple[0].toDoubleOrNull() ?: return@placemark
                            val lat = tuple[1].toDoubleOrNull() ?: return@placemark
                            // A tuple such as "10,95" is dropped because lat 95 is outside
                            // -90..90.
                            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@placemark
                            out.add(
                                HydrantPlacemark(
                                    name = name?.trim().orEmpty().ifBlank { "Hydrant" },
                                    description = normalizeDescription(description),
                                    lat = lat,
                                    lon = lon
                                )
                            )
                        }
                    }
                }
            }
            event = parser.next()
        }
        return out
    }

    /**
     * Duplicated label:
     * "Beschreibung: Beschreibung:".
     */
    private val DUP_BESCHREIBUNG_REGEX = Regex("Beschreibung:\\s*Beschreibung:")

    /**
     * Duplicated "Durchfluss:" label across line breaks.
     */
    private val DUP_DURCHFLUSS_REGEX = Regex(
        "Durchfluss:\\s*([^\\n\\]]*?)\\s*\\n+\\s*Durchfluss:\\s*([^\\n\\]]*)",
        RegexOption.IGNORE_CASE
    )

    /** Removes duplicate label patterns from a description. */
    internal fun normalizeDescription(raw: String?): String? {
        if (raw == null) return null
        var text = raw.trim()
        // A description that is blank after trimming is reported as null, not as an empty string.
        if (text.isEmpty()) return null

        text = text.replace(DUP_BESCHREIBUNG_REGEX, "Beschreibung:")
        // For "Durchfluss: 800 l/min\nDurchfluss: 800 l/min" the first value is non-empty and
        // kept, giving "Durchfluss: 800 l/min". An empty first value falls back to the second, and
        // if both are empty only the bare label remains.
        text = text.replace(DUP_DURCHFLUSS_REGEX) { match ->
            val first = match.groupValues[1].trim()
            val second = match.groupValues[2].trim()
            val value = first.ifEmpty { second }
            if (value.isEmpty()) "Durchfluss:" else "Durchfluss: $value"
        }

        return text.trim().takeIf { it.isNotEmpty() }
    }

    private fun readKmlDescriptionContent(parser: XmlPullParser): String? {
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "description") {
            return null
        }
        // The depth is recorded so that only the closing description tag at the same nesting ends
        // the read. Text inside nested elements is kept while their tags are dropped, except br,
        // which becomes a newline.
        val descDepth = parser.depth
        val out = StringBuilder()
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tag = parser.name?.lowercase().orEmpty()
                    if (tag == "br" || tag == "br/") {
                        out.append('\n')
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "description" && parser.depth == descDepth) {
                        return out.toString().trim().ifBlank { null }
                    }
                }
                XmlPullParser.TEXT,
                XmlPullParser.CDSECT,
                XmlPullParser.ENTITY_REF -> out.append(parser.text)
            }
            event = parser.next()
        }
        // Reached only when the document ends before the closing description tag; the text
        // gathered so far is still returned.
        return out.toString().trim().ifBlank { null }
    }
}

/**
 * Copies each placemark field unchanged and adds the given datasetId.
 */
fun HydrantPlacemark.toEntity(datasetId: String): HydrantEntity = HydrantEntity(
    datasetId = datasetId,
    name = name,
    description = description,
    lat = lat,
    lon = lon
)
