#!/bin/bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs that maven-dependency-plugin copied
# into target/aar onto the class paths, and makes R and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks each AAR in $1 (skipping those also in $3) and its jars into $2; prints its folder.
unpack() {
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ -n "$3" ] && [ -f "$3/$name.aar" ] && continue
        dir=$target/aar/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        echo "$dir"
    done
}

mkdir -p $target/classes $target/test-classes $target/generated-sources/r
resources=()
packages=()
for dir in $(unpack $target/aar/main $target/classes); do
    [ -d "$dir/res" ] || continue
    # aapt 1 takes ids only in the long form.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' {} +
    resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
unpack $target/aar/test $target/test-classes $target/aar/main > /dev/null

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I $framework -J $target/generated-sources/r -F $target/resources.ap_

# Where Robolectric finds the app's manifest and resources.
mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.dordetra
EOF
