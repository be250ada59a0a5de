#!/usr/bin/env bash
# Prepara le parti Android che Maven non sa fare: scompatta gli AAR (classi in target/classes,
# risorse per aapt), genera R con aapt e scrive la configurazione che Robolectric legge.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/robolectric"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/robolectric/com/android/tools"

res=() packages=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"
# Manifest.java del progetto è quello del primo commit
find "$T/generated-sources/r" -name Manifest.java -delete

cat > "$T/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=it.dalletia.seimiatv
PROPS
