#!/usr/bin/env bash
# Prepares what Maven alone can't for an Android app: unpacks the AARs that maven-dependency-plugin
# copied, mends the two resource forms Debian's aapt v1 rejects, runs aapt to make R and the
# resource APK that Robolectric reads, writes the AAR class path lists, and copies the sources
# less the files named in build/excluded-sources.txt.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target="$1"
framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"

list_jars() {  # $1: scope folder under target/aar; prints the jars of its AARs, one per line
    local aar name
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        name="$(basename "$aar" .aar)"
        if [ ! -d "$unpacked/$name" ]; then
            mkdir -p "$unpacked/$name"
            (cd "$unpacked/$name" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true)
            if [ -d "$unpacked/$name/res" ]; then
                grep -rlE '<id name=|name="android:lStar"' "$unpacked/$name/res" | while read -r f; do
                    sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g;
                               s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
                done
            fi
        fi
        [ -f "$unpacked/$name/classes.jar" ] && echo "$unpacked/$name/classes.jar"
        ls "$unpacked/$name"/libs/*.jar 2>/dev/null || true
    done
}

main_jars="$(list_jars main)"
test_jars="$(list_jars test)"
echo "$main_jars" | paste -sd: | tr -d "\n" > "$target/aars-main.classpath"
echo "$test_jars" | paste -sd: | tr -d "\n" > "$target/aars-test.classpath"
printf '%s\n%s\n' "$main_jars" "$test_jars" | grep . | paste -sd, | tr -d "\n" > "$target/aars-all.commas"

# aapt: the app's res first, then each AAR's res as an overlay; R classes for every AAR that has
# resources of its own, since their code reads them.
args=(-S "$root/src/main/res")
packages=()
for aar in "$target/aar/main"/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$target/generated-sources/r" \
    -F "$target/app-resources.ap_"

# The sources that build, less the list of files left out.
rm -rf "$target/included-sources"
cp -r "$root/src/main/java" "$target/included-sources"
{ grep -vE '^\s*(#|$)' "$root/build/excluded-sources.txt" || true; } | while read -r f; do
    rm -f "$target/included-sources/$f"
done
