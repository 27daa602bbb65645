#!/usr/bin/env bash
# Android steps of the Maven build (run from the project root in generate-sources):
# unpacks the support-library AARs that Maven copied to target/aar, compiles the app's res with
# theirs through aapt (R for the app and each library package, and target/resources.ap_ for
# Robolectric), puts the AARs' classes on the class paths, and builds the libkatago stand-in.
set -euo pipefail
framework_res=$1
target=target

unpack() { # $1: folder of AARs, $2: classes folder
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-x/$1/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        mkdir -p "$2"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

args=(-S src/main/res)
packages=()
for dir in "$target"/aar-x/main/* "$target"/aar-x/test/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${args[@]}" -A src/main/assets -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/katago/katago.c -o "$target/native/libkatago.so"
