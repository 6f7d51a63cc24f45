#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars: their classes into target/classes (compile and test class path),
# their res rewritten for Debian's aapt v1 (see ../shared/BUILD-NOTES.md); then aapt makes R for the app and for
# each library package, and the binary resources Robolectric reads (target/test-classes/.../test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" | sed -E 's/-[0-9].*\.aar$//'); d=$T/aar/$n
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e '/<declare-styleable/,/<\/declare-styleable>/s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
# App res first, then libraries, consumers before their dependencies.
S=(-S src/main/res); pk=()
while read -r n; do
  d=$T/aar/$n; [ -d "$d" ] || continue
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] || [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && pk+=("$p")
done < build/aar-order.txt
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -F "$T/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.garsanex.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.apk" "$PWD/src/main/assets" > "$T/test-classes/com/android/tools/test_config.properties"
