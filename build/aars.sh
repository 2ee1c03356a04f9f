#!/usr/bin/env bash
# Maven puts no Android library (AAR) on a class path. This unpacks the AARs that
# dependency:copy-dependencies left in target/aars: their classes go to target/classes, and their
# res/ folders go with the app's through Debian's aapt, which writes the R classes (a source root)
# and target/resources.ap_. Last it writes the test_config.properties that Robolectric reads.
# Usage: bash build/aars.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes"

res_args=()
pkgs=()
for aar in "$target"/aars/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 rejects <id name="x"/> in values; <item type="id"> says the same.
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -J "$gen" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivelin.winnipegbuslive
PROPS
