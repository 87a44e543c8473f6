#!/usr/bin/env bash
# Makes R (for the app, for com.valrobex.speed_ and for every AAR package) and the binary resources
# with Debian's aapt, and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
app=$(cd "$1" && pwd)
target=$2
top=$(cd "$app/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=(-S "$top/src/main/res")
packages=com.valrobex.speed_
for lib in "$top"/aar-libs/target/aar-res/*/; do
    args+=(-S "$lib/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)"
done
[ -d "$top/src/main/assets" ] && args+=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
    "${args[@]}" --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valrobex.speed
PROPS
