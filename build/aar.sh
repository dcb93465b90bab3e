#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies that maven-dependency-plugin copied into
# target/aar/{main,test} (their classes into target/classes or target/test-classes, their res/ for aapt),
# then has Debian's aapt build R.java for the app and its libraries and the resource table that
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
for scope in main test; do
    classes=$T/classes
    [ "$scope" = test ] && classes=$T/test-classes
    mkdir -p "$classes"
    for aar in "$T"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -d "$classes" -x 'META-INF/*' 'module-info.class'
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt2 writes <id name=.../>, which Debian's aapt rejects inside <resources>
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ]; then
            packages+=("$pkg")
        fi
    done
done
rm -rf "$T/aapt" && mkdir -p "$T/aapt/assets" "$T/generated-sources/r"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/aapt/assets/"
cp src/main/AndroidManifest.xml "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$T/aapt/assets" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_" \
    --extra-packages "$extra"
