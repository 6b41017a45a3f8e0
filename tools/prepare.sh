#!/usr/bin/env bash
# Build step that Maven runs before the compile (pom.xml, antrun): unpacks the AARs that
# maven-dependency-plugin copied, lists their jars for kotlinc and Surefire, writes BuildConfig,
# and packages the app's resources with the libraries' through Debian's aapt for Robolectric.
set -euo pipefail
target=$1 debug=$2
cd "$(dirname "$0")/.."
src=$target/main-src aars=$target/aar
mkdir -p "$aars"
for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d" && mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*' 'R.txt' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  # aapt 29 reads neither API 31's android:lStar (core's ColorStateListItem, read only when a
  # colour state list is inflated from XML) nor the <id name=".."/> form of an id.
  if [ -d "$d/res/values" ]; then
    sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml
  fi
done
jars=$(ls "$aars"/*/classes.jar "$aars"/*/libs/*.jar 2>/dev/null | sort)
printf '%s' "$jars" | paste -sd: - | tr -d '\n' > "$target/aar-classpath.txt"
printf '%s' "$jars" | paste -sd, - | tr -d '\n' > "$target/aar-classpath-list.txt"

mkdir -p "$src/com/zenladex/ddot"
cat > "$src/com/zenladex/ddot/BuildConfig.java" <<JAVA
package com.zenladex.ddot;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String APPLICATION_ID = "com.zenladex.ddot";
}
JAVA

[ -f src/main/AndroidManifest.xml ] && [ -z "${SKIP_RES:-}" ] || exit 0
# Library resources: each AAR with a res/ folder, and its package for the R class aapt writes.
libres=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  libres+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$target/r-gen
rm -rf "$gen" && mkdir -p "$gen"
# A debug build's manifest is packaged debuggable, as Android's debug builds are.
debugmode=() && [ "$debug" = true ] && debugmode=(--debug-mode)
aapt package -f --auto-add-overlay --no-version-vectors "${debugmode[@]}" \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${libres[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$target/app.ap_" -J "$gen" -m
# The app's own R.java is the committed one (its ids are pinned by res/values/public.xml).
rm -f "$gen/com/zenladex/ddot/R.java"
cp -r "$gen"/. "$src"/
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zenladex.ddot
PROPS
