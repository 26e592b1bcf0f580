#!/usr/bin/env bash
# Makes R from src/main/res and the res/ of every AAR with Debian's aapt, and puts the AARs'
# classes where javac (target/classes) and Robolectric (target/test-classes) find them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
for aar in $T/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/test-$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}"
      -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_)
[ -d src/main/assets ] && args+=(-A src/main/assets)
[ -n "$extra" ] && args+=(--extra-packages "$extra")
aapt "${args[@]}"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.alroza.toonhive
EOT
