#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes and, for
# Kotlin, into target/aar-classes.jar; aapt
# links their res with the app's own into R sources and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rgen=target/generated-sources/r
rm -rf target/aar-classes
mkdir -p target/classes/com/android/tools target/aar-classes "$rgen"
res=(-S src/main/res)
pkgs=()
for file in target/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d target/aar-classes; fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    # androidx.core's R is given in src/main/java and keeps its numbers.
    if [ "$pkg" != androidx.core ]; then pkgs+=("$pkg"); fi
  fi
done
rm -rf target/aar-classes/META-INF
jar cf target/aar-classes.jar -C target/aar-classes .
cp -r target/aar-classes/. target/classes/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --extra-packages "$extra" -J "$rgen" -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=info.selvatec.checkup\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" "$PWD/src/main/assets" \
  > target/classes/com/android/tools/test_config.properties
