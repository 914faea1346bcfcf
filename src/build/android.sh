#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path, and links the app's, Capacitor's ($1) and the
# AARs' resources with Debian's aapt into one apk plus the libraries' R classes. Robolectric finds
# the apk and the manifest through test_config.properties.
set -euo pipefail
t=$PWD/target
res=(-S src/main/res -S "$1/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know aapt2's <id name="..."/> shorthand.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
mkdir -p "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
# The main R goes to Capacitor's package: the committed app.zensaria.R stays the app's only R.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$1/assets" --custom-package com.getcapacitor.android --extra-packages "$pkgs" \
    -J "$t/generated-sources/aapt" -F "$t/app.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
