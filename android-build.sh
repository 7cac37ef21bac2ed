#!/usr/bin/env bash
# Maven's Android step (called by pom.xml), which Maven can't do itself:
#   main: unpacks the classes of the AARs in target/aars/main into target/classes and runs
#         Debian's aapt to make R for the app and every library package, and target/resources.ap_,
#         the resources that Robolectric reads.
#   test: unpacks the classes of the AARs in target/aars/test into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
mode=$1
classes=target/classes
[ "$mode" = test ] && classes=target/test-classes
mkdir -p "$classes"
res=()
packages=()
for aar in target/aars/"$mode"/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ "$mode" = test ] && exit 0
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
