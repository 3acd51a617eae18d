#!/usr/bin/env bash
# Explode AARs copied by maven-dependency-plugin, put their classes on the Maven
# classpath (by unzipping classes.jar into target/classes or target/test-classes),
# and run Debian's aapt (v1) to generate R.java for the app + every library
# package, plus a binary resource APK for Robolectric.
#
# usage: android-resources.sh BASEDIR BUILD_DIR APP_PACKAGE EXTRA_PACKAGES
#   EXTRA_PACKAGES: colon-separated in-tree packages that also need an R class
set -euo pipefail
BASEDIR=$1; T=$2; APP_PKG=$3; EXTRA_PKGS=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# explode SRC_DIR_OF_AARS UNPACK_ROOT CLASSES_DEST
explode() {
  local src=$1 root=$2 dest=$3 aar name dir j
  mkdir -p "$root" "$dest"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$root/$name
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      touch "$dir/.unpacked"
    fi
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$dest"
    fi
    for j in "$dir"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

explode "$T/aar-files"      "$T/aars"      "$T/classes"
explode "$T/test-aar-files" "$T/test-aars" "$T/test-classes"

# Resource dirs: app first (highest priority), then libraries (overlays).
RES_ARGS=(-S "$BASEDIR/src/main/res")
[ -d "$BASEDIR/stubs/res" ] && RES_ARGS+=(-S "$BASEDIR/stubs/res")
PKGS=()
[ -n "$EXTRA_PKGS" ] && IFS=: read -r -a PKGS <<< "$EXTRA_PKGS"
for dir in "$T"/aars/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # A library needs its own R class if its R.txt lists any symbol.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"
