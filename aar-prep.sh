#!/bin/sh
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the project's
# AARs into <target>/aar/main (compile/runtime scope) and <target>/aar/test (test scope). It produces:
#   - every AAR's classes.jar (+ libs/*.jar) unpacked into <target>/classes resp. <target>/test-classes
#   - ONE resources package <target>/aar/resources.ap_ (app res + all AAR res, compiled by Debian's aapt v1)
#   - R.java for the app package and for every AAR package (same ids as resources.ap_) in
#     <target>/generated-sources/r
# Usage: aar-prep.sh <target dir> <AndroidManifest.xml> <app res dir> <framework-res.apk> <app assets dir>
# (Robolectric reads assets only from that resources package.)
set -eu
T=$1; MANIFEST=$2; APP_RES=$3; FRAMEWORK=$4; ASSETS=$5
set --                     # "$@" now collects the -S <res dir> arguments for aapt
PKGS=""

extract() { # <zip> <dest dir>
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

for scope in main test; do
  if [ "$scope" = main ]; then out=$T/classes; else out=$T/test-classes; fi
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    extract "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" "$out"; fi
    done
    if [ -d "$dir/res" ]; then
      # Make aapt2-era values XML digestible for aapt v1 + API-29 framework-res (our unpacked copy only):
      #  - <id name="x"/> shorthand (aapt2 only)      -> <item type="id" name="x"/>
      #  - <attr name="android:lStar"/> (API 31 attr) -> private attr with the SAME R field name, so
      #    androidx.core's R.styleable.ColorStateListItem_android_lStar still exists
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' {} +
      set -- "$@" -S "$dir/res"
    fi
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then PKGS="$PKGS:$pkg"; fi
  done
done

mkdir -p "$T/generated-sources/r"
# -S order = overlay priority: app res first, then the AARs; --auto-add-overlay lets them add new resources.
# -m: one directory per package under -J; --extra-packages: identical R class for every AAR package.
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$APP_RES" "$@" -A "$ASSETS" \
  --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/aar/resources.ap_"
