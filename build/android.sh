#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources): puts the classes of every AAR on the
# class path (target/aar-classes, copied into target/classes; androidx.test:monitor into target/test-classes), links src/main/res with
# the AARs' res through Debian's aapt into R.java and the resource package Robolectric loads, and
# writes Robolectric's test_config.properties.
set -euo pipefail
B=$1   # the build folder; $2: a class path holding ASM
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/aar-classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
for a in "$B"/aar-files/*.aar; do
  d="$B/aars/$(basename "$a" .aar)"
  if [[ ! -d $d ]]; then
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [[ -d $d/res ]] && find "$d/res" -name '*.xml' -exec python3 "$ROOT/build/fixres.py" {} +
  fi
done
stamp="$B/aar-classes/.extracted"
res_args=()
packages=()
for d in "$B"/aars/*/; do
  name=$(basename "$d")
  out="$B/aar-classes"; [[ $name == monitor-* ]] && out="$B/test-classes"
  if [[ ! -e $stamp ]]; then
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [[ -f $j ]] && unzip -qo "$j" -d "$out"
    done
  fi
  [[ -d ${d}res ]] && res_args+=(-S "${d}res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  # androidx.cardview and the list library keep the R.java of the first commit (ids pinned in public.xml)
  [[ -n $pkg && $pkg != androidx.cardview && -d ${d}res ]] && packages+=("$pkg")
done
if [[ ! -e $stamp ]]; then
  java -cp "$2" "$ROOT/build/Jetify.java" "$B/aar-classes/com/sothree" "$B/aar-classes/com/thebluealliance"
fi
cp -r "$B/aar-classes/." "$B/classes/"
touch "$stamp"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" -I "$FRAMEWORK" -J "$B/generated-sources/r" \
  --extra-packages "$extra" -F "$B/resources.ap_"
# the first commit's generated R classes stay as source
rm -rf "$B/generated-sources/r/androidx/cardview" "$B/generated-sources/r/pl/melraro/multilevellistview"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.velnobex.kpdbio
PROPS
