#!/bin/sh
# Extract AAR classes onto target/classes, aapt-compile app + AAR resources, write Robolectric's test_config.
set -e
command -v aapt >/dev/null || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$(pwd)/target; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r" "$T/assets"
mkdir -p "$X" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
RES=""; PKGS=""
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && jar xf "$j"); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A "$T/assets" -I "$FW" -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evrolio.vibrationappphone
P
