#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts each aar's classes on the classpath (through the output
# folder, which the compile and the tests both see), makes every R class and the resource table in
# one aapt call, and writes the test_config.properties that Robolectric reads.
# Arguments: aar folder, output classes, generated sources, resource apk, test classes, framework apk.
set -e
aars=$1 classes=$2 gen=$3 apk=$4 testclasses=$5 framework=$6
mkdir -p "$classes" "$gen" "$testclasses/com/android/tools"
res=() pkgs=(android.support.compat android.support.v7.recyclerview)
for a in "$aars"/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -x 'jni/*' -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$classes"; done
  case $d in */support-compat-*|*/recyclerview-v7-*) continue;; esac  # their code, not their res/
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -A src/main/assets -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.aldezo.ucemergency\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" "$apk" > "$testclasses/com/android/tools/test_config.properties"
