#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied (their
# classes onto the class paths), makes R and the resource package with Debian's aapt, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf $t/aar-unpacked $t/generated-sources/aapt $t/generated-test-resources/aapt
mkdir -p $t/aar-unpacked $t/classes $t/test-classes $t/generated-sources/aapt $t/generated-test-resources/aapt/com/android/tools

res_args=()
packages=()
for aar in $t/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    # AARs that only the tests use go onto the test class path.
    classes=$t/classes
    [ -f "$t/aars/main/$name.aar" ] || classes=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # Exit 11: the jar has no META-INF to leave out.
        unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects the short <id name="x"/> form.
        { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J $t/generated-sources/aapt --extra-packages "$extra" \
    -F $t/resources.ap_

cat > $t/generated-test-resources/aapt/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.mitabex.fongool
EOF
