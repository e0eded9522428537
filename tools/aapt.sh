#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the unpacked AARs' classes on the class path, links the app's
# and the AARs' res/ with Debian's aapt into target/kiden.ap_ and generates R (final ids) for the app, the
# former imageselect module and every library package; writes the config that Robolectric loads them by.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unjar() { # each AAR in $1 unpacked beside it; its classes.jar and libs/*.jar into $2, once
  for a in "$1"/*.aar; do
    d=${a%.aar}
    [ -e "$d/.done" ] && continue
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }; done
    touch "$d/.done"
  done
}
unjar "$t/aar" "$t/classes"
[ -d "$t/aar-test" ] && unjar "$t/aar-test" "$t/test-classes"
res=() pkgs=com.example.imageselect
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$t/kiden.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$t/kiden.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.bravetor.kiden
EOT
