#!/usr/bin/env bash
# Runs in Maven's generate-sources: puts the support library AARs' classes on the class path
# (androidx.test's on the test class path), then has aapt make R and the resource APK that
# Robolectric reads, from src/main/res plus the AARs' res.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-x
res=''; pkgs=''
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  dest=$t/classes; case $a in *androidx.test*) dest=$t/test-classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -F $t/resources.ap_
b=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.dratatec.mcdavomusicas\n' \
  "$b/$t/resources.ap_" "$b/src/main/AndroidManifest.xml" "$b/src/main/assets" \
  > $t/test-classes/com/android/tools/test_config.properties
