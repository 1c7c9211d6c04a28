#!/usr/bin/env bash
# Build step of the pom: packages src/main/res with Debian's aapt against the unpacked AARs,
# generates the library packages' R classes, puts the AARs' classes on the class path
# (target/classes) and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

for f in "$aars"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done

resdirs=()
packages=()
for aar in "$aars"/*/; do
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.extracted" ]; then
    (cd "$target/classes" && jar xf "$aar/classes.jar" && rm -rf META-INF) && touch "$aar/.extracted"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Debian's aapt (Android 10) reads neither <id name=.../> nor android:lStar.
    find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
    resdirs+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/vitalguarddroid.ap_" --extra-packages "$extra"
# The committed R.java (ids pinned by res/values/public.xml) stands for the app's package.
rm -f "$gen/com/branoro/vitalguarddroid/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/vitalguarddroid.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.branoro.vitalguarddroid
PROPS

# The app's native library, for the machine that runs the build.
if [ -d "$base/src/main/cpp" ]; then
  mkdir -p "$target/native"
  jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -shared -fPIC -O2 -pthread -I"$jh/include" -I"$jh/include/linux" \
    -o "$target/native/libvitalguarddroid.so" "$base"/src/main/cpp/*.c
fi
