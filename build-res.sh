#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# dependency:build-classpath wrote target/aars.txt and target/test-aars.txt.
#  1. unzips every AAR (in Maven's resolution order) under target/aars/NN-name/
#  2. puts each AAR's classes.jar and libs/*.jar contents into target/classes
#     (test-only AARs: into target/test-classes)
#  3. runs aapt over src/main/res + every AAR's res: R.java for the app package
#     and for every library package whose AAR has a non-empty R.txt, plus a
#     binary resource package target/resources.ap_ for Robolectric
#  4. writes com/android/tools/test_config.properties for Robolectric
set -eu
BASE=$1          # ${project.basedir}
APP_PKG=$2       # app package, as in the manifest
FRAMEWORK=$3     # framework-res.apk (aapt -I)
cd "$BASE"
T=$BASE/target
MANIFEST=$BASE/src/main/AndroidManifest.xml

rm -rf "$T/aars" "$T/test-aars" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aars" "$T/test-aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
         "$T/generated-test-resources/robolectric/com/android/tools" "$T/merged-assets"

x() { unzip -q -o "$1" -d "$2"; }

# unpack <list-file> <unpack-dir> <classes-dir>
unpack() {
  n=0
  for aar in $(tr ':' ' ' < "$1"); do
    [ -f "$aar" ] || continue
    n=$((n + 1))
    d=$2/$(printf '%02d' $n)-$(basename "$aar" .aar)
    mkdir -p "$d"
    x "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      x "$j" "$3"
    done
    if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then
      cp -R "$d/assets/." "$T/merged-assets/"
    fi
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}

unpack "$T/aars.txt" "$T/aars" "$T/classes"
if [ -f "$T/test-aars.txt" ]; then unpack "$T/test-aars.txt" "$T/test-aars" "$T/test-classes"; fi

# resource dirs: the app's first (highest priority), then the AARs in Maven's order
RES_ARGS="-S $BASE/src/main/res"
EXTRA=""
for d in "$T"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$EXTRA:" in *":$pkg:"*) ;; *) EXTRA="$EXTRA:$pkg" ;; esac
  fi
done
EXTRA=${EXTRA#:}
EXTRA_ARGS=""
[ -n "$EXTRA" ] && EXTRA_ARGS="--extra-packages $EXTRA"

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" $RES_ARGS \
  -A "$T/merged-assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package "$APP_PKG" \
  $EXTRA_ARGS \
  -F "$T/resources.ap_"

cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
EOT
echo "build-res.sh: R for $APP_PKG and $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages; $T/resources.ap_"
