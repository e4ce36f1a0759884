#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars and runs Debian's aapt: the classes of the app's
# libraries go to $1/classes (so javac and surefire see them), those of test-only AARs to
# $1/test-aar-classes, R.java for the app and the library packages to $1/generated-sources/r, and
# the resource apk with the file that points Robolectric's binary resource mode at it.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-aar-classes/com/android/tools" "$target/aar-res" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    androidx.*) dest="$target/test-aar-classes" ;;
    *) dest="$target/classes" ;;
  esac
  if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
    unzip -p "$aar" classes.jar > "$target/aar-res/$name.jar"
    unzip -qo "$target/aar-res/$name.jar" -d "$dest"
  fi
done
# Library resources: appcompat first, as aapt gives the earlier -S the priority.
for lib in appcompat-v7 recyclerview-v7 coordinatorlayout support-compat; do
  aar=$(ls "$target"/aars/com.android.support.$lib-*.aar)
  rm -rf "$target/aar-res/$lib" && unzip -qo "$aar" 'res/*' -d "$target/aar-res/$lib"
  res_args+=(-S "$target/aar-res/$lib/res")
done
packages=android.support.asynclayoutinflater:android.support.compat:android.support.coordinatorlayout:android.support.coreui:android.support.coreutils:android.support.customview:android.support.drawerlayout:android.support.fragment:android.support.graphics.drawable:android.support.loader:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.viewpager
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-aar-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.norsara.v1
PROPS
