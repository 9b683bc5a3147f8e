#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources, from the project root):
# unpacks the androidx AARs that Maven copied to target/aars (test-only ones to target/test-aars), puts their
# classes on the class paths, runs Debian's aapt for the resource table and the R classes, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
for kind in aars test-aars; do
  out=$t/classes
  [ "$kind" = test-aars ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/$kind-x/$(basename "$aar" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ "$kind" = aars ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
done
gen=$t/generated-sources/aapt
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --custom-package com.elrevel.knopka \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/resources.ap_"
# The app's own R is src/main/java/com/elrevel/knopka/R.java; core's code reads the styleable index of lStar.
rm -f "$gen/com/elrevel/knopka/R.java"
sed -i -E 's/(int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$gen/androidx/core/R.java"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.elrevel.knopka\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
