#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes and links all resources with Debian's aapt
# into target/generated-sources/r (R) and target/resources.ap_ (for Robolectric).
set -euo pipefail
out=target/aar-unpacked
rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=(); pkgs=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
