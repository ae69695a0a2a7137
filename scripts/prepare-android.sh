#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the support library's AARs on the
# class path (Robolectric's test-only AARs apart), then makes R and target/resources.ap_ with Debian's aapt
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes target/test-aar-classes target/generated-sources/r target/test-classes/com/android/tools
res=() packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  case "$dir" in *androidx.test*) out=target/test-aar-classes ;; *) out=target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=org.dramerix.clockskintransfer
PROPS
