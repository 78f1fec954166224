#!/usr/bin/env bash
# Unzips the library aars, runs Debian's aapt over the app's and the libraries' resources
# (making R and the resource table) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/apklib
res=()
for a in $T/aar/*.aar; do
  d=$T/unpacked/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
unzip -qo $T/aar/test/monitor-*.aar classes.jar -d $T/unpacked/monitor
unzip -qo $T/unpacked/monitor/classes.jar -d $T/test-classes
unzip -qo $T/aar/library-*.apklib -d $T/apklib
res+=(-S $T/apklib/res)
set +e
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:com.handmark.pulltorefresh.library \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ 2> >(grep -v -i 'libpng' >&2)
rc=$?
set -e
[ $rc -eq 0 ] || exit $rc
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veltania.lg
P
