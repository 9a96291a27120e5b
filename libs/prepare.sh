#!/usr/bin/env bash
# Merges the classes of each AAR that pom.xml copied to target/aar-files into target/classes, then runs
# Debian's aapt over the app's res/ and every AAR's res/: the library packages' R.java (compiled here;
# the app's own R is src/main's R.java), target/resources.ap_, and the test_config.properties through
# which Robolectric finds them (with the app's assets); and an empty libgame.so built for this machine,
# the stand-in for the face engine's native library (surefire's java.library.path is target/native).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
app=$PWD/../src/main
rm -rf "$t/aars" "$t/r-src"
mkdir -p "$t/aars" "$t/classes/com/android/tools" "$t/r-src"
res=() pkgs=()
for aar in "$t"/aar-files/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt is the old one: <id name=".."/> and the API 31 attr android:lStar are beyond it.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$t/classes/META-INF/MANIFEST.MF" "$t/classes/META-INF/versions" "$t/classes/module-info.class"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" -A "$app/assets" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/r-src" -F "$t/resources.ap_"
rm -f "$t/r-src/slide/watchFrenzy/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_custom_package=slide.watchFrenzy
android_merged_assets=$app/assets
PROPS
mkdir -p "$t/native"
gcc -shared -fPIC -x c /dev/null -o "$t/native/libgame.so"
