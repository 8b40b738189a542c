#!/usr/bin/env bash
# Puts the classes of every AAR dependency on the class path (target/classes, or
# target/test-classes for test-scope ones) and runs Debian's aapt once over the
# app's and the AARs' resources: R.java for each package, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
exploded=$target/aars
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
while read -r line; do
    # group:artifact:aar:version:scope:/path/to/file.aar
    spec=${line%%:/*}
    file=/${line#*:/}
    scope=$(echo "$spec" | cut -d: -f5)
    [[ "$file" == *.aar ]] || continue
    dir=$exploded/$(basename "$file" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$file" -d "$dir"
    fi
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$dir/res" ] && [ "$scope" != test ] && res_args+=(-S "$dir/res")
    if [ "$scope" != test ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done < <(grep ':aar:' "$target/aars.txt" | sed 's/^ *//')

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
