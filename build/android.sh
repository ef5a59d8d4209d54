#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to
# target/aar and target/test-aar, puts their classes on the class paths, makes R and the resource package with
# Debian's aapt from the app's res and each library's res, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$OLDPWD/$aar")
done
for jar in "$t"/aar/*/classes.jar; do (cd "$t/classes" && jar xf "../../$jar"); done
for jar in "$t"/test-aar/*/classes.jar; do (cd "$t/test-classes" && jar xf "../../$jar"); done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valredex.musicaoffline
PROPS
