#!/usr/bin/env bash
# Unpacks each AAR, puts its classes on the class path, links the app's and the AARs' resources with
# Debian's aapt (R.java for the app and every library package, and the resources file), and writes
# the config through which Robolectric loads them. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p src/main/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
# The script core stand-in is kept in stubs/ and packaged as the asset js/v8.js.
mkdir -p src/main/assets/js && cp stubs/js/v8.js src/main/assets/js/v8.js
res=()
pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}/
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d"res ]; then
    # aapt v1 rejects the top-level <id name="x"/> tag.
    { grep -rl '<id name=' "$d"res --include='*.xml' || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.gospelurbain.radio
EOT
