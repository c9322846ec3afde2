#!/bin/sh
# Called by Maven (antrun, generate-sources). For every AndroidX / Google module that
# maven-dependency-plugin copied to <dir-with-aars>:
#  - a jar is unzipped into target/classes; an AAR's classes.jar (+ libs/*.jar) likewise, so kotlinc,
#    javac and surefire see them (META-INF/*.kotlin_module stays: Compose's top-level functions need it);
#  - an AAR's res/ + AndroidManifest.xml are kept, then aapt runs once to make R.java for the app package
#    and for every AAR package that has resources, plus the binary resources.ap_ for Robolectric.
# usage: aar.sh <dir-with-aars> <work-dir> <classes-dir> <gen-dir> <framework-apk>
set -eu
AARS=$1; WORK=$2; CLASSES=$3; GEN=$4; FW=$5
mkdir -p "$WORK" "$CLASSES" "$GEN/r"
S=""; P=""
for jar in "$AARS"/*.jar; do
  unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$CLASSES" 2>/dev/null || [ $? -eq 11 ]
done
for aar in "$AARS"/*.aar; do
  d="$WORK/$(basename "$aar" .aar)"
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand; framework-res (API 29) lacks lStar
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' \
      -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' -d "$CLASSES" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  fi
  if [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    S="$S -S $d/res"; P="$P:$pkg"
  fi
done
# the first -S wins on duplicate names: the app's own res/ come first
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I "$FW" -J "$GEN/r" --extra-packages "${P#:}" -F "$GEN/resources.ap_"
