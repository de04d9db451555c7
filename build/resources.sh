#!/bin/bash
# Compiles src/main/res with each AAR's res by Debian's aapt: R classes for the app and the AARs' packages,
# the resource apk that Robolectric reads, and each AAR's classes on the classpath.
# Arguments: the build directory (target) and the framework-res.apk to link against.
set -e
target=$1
framework=$2
classes=$target/classes
mkdir -p "$classes/com/android/tools" "$target/sources"

res_args=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
  fi
  if [ -d "$aar/res" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/sources" --extra-packages "$extra"

cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.pelnobex.campusm.bigskyu
PROPS
