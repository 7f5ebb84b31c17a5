#!/bin/sh
# Unpacks the AARs, then makes R.java for the app and for each support library, and the resource apk that Robolectric reads.
set -e
target=$1; res=$2; aar=$target/aar
pkgs=""; libres=""
for a in "$aar"/*.aar; do
  unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "${a%.aar}" 2>/dev/null || true
done
for m in "$aar"/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
  [ -d "$d/res" ] && libres="$libres -S $d/res"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$res" -S src/main/res $libres \
  --extra-packages "${pkgs#:}" --custom-package com.cybetec -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/magazine.apk"
