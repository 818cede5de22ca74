#!/bin/bash
# Makes R (target/generated-sources/r) and the resource table (target/resources.ap_) with Debian's aapt,
# from the app's resources and those of every unpacked AAR, and points Robolectric at them.
set -e
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
libs=""; pkgs=""
for res in "$T"/aar/*/res; do
  [ -d "$res" ] || continue
  libs="$libs -S $res"
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${res%/res}/AndroidManifest.xml" | head -1)"
done
pkgs=$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$pkgs"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.mitarel.randomringtonesmanager
PROPS
