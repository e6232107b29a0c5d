#!/usr/bin/env bash
# Links the app's Android resources the way the Android Gradle plugin would, using Debian's aapt.
# Usage: link-resources.sh <target dir> <capacitor src/main> <framework-res.apk>
#  - unpacks each AAR in target/aars/ and puts its classes.jar into target/classes;
#  - merges src/main/assets with Capacitor's assets into target/merged-assets;
#  - links src/main/res with Capacitor's and the AARs' res, plus the merged assets, into
#    target/resources.ap_, and writes non-final R classes for the library packages to
#    target/generated-sources/aapt (the app's own R is the committed one, its ids pinned by
#    res/values/public.xml).
set -euo pipefail

target=$(cd "$1" && pwd)
capacitor=$2
framework=$3
app=$(cd "$(dirname "$0")/.." && pwd)/src/main

mkdir -p "$target/classes" "$target/generated-sources/aapt" "$target/merged-assets"

res_args=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null)
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt (v1) reads ids declared as <item type="id">, not the newer <id> tag.
    sed -i 's/<id name=/<item type="id" name=/' "$aar"/res/values/*.xml
    res_args+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
  fi
done

cp -r "$capacitor/assets/." "$app/assets/." "$target/merged-assets/"

aapt package -f --auto-add-overlay --non-constant-id \
  -M "$app/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -A "$target/merged-assets" -F "$target/resources.ap_" \
  -m -J "$target/generated-sources/aapt" --extra-packages "$packages"

rm -f "$target/generated-sources/aapt/com/garvebex/techcell/R.java"

