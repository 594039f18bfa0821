#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: puts each AAR's classes in classes/, makes R for the app
# and the AARs with Debian's aapt, and the resource apk and manifest that Robolectric reads.
set -e
base=$1
rm -rf aar-x r && mkdir -p aar-x r classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.apk --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.apk" "$base/src/main/AndroidManifest.xml" \
  > classes/com/android/tools/test_config.properties
