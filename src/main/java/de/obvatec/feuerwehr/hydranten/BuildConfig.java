package de.obvatec.feuerwehr.hydranten;

/** Build constants of the app. */
public final class BuildConfig {
  private BuildConfig() {}

  /** Where Mapsforge offline maps are downloaded. */
  public static final String HYDRANTEN_OFFICIAL_MAPS_HELP_URL = "https://download.mapsforge.org/";
}
