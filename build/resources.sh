#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths and
# links the app's resources with theirs (aapt2): R.java for every package, the resource package
# Robolectric loads, and the TLS files the backend stand-in uses.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aars/x $t/generated-sources/r $t/res
packages=()
libs=()
for scope in main test; do
  [ "$scope" = main ] && dest=$t/classes || dest=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$t/aars/x/$name
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
      done
    fi
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      [ -e "$dir.zip" ] || aapt2 compile --dir "$dir/res" -o "$dir.zip"
      libs+=(-R "$dir.zip")
    fi
  done
done
rm -f $t/res/app.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
rm -rf $t/generated-sources/r/*
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $t/app.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
  --java $t/generated-sources/r --extra-packages "$extra" --auto-add-overlay \
  "${libs[@]}" -R $t/res/app.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.norvomex.texting
PROPS
if [ -f stubs/backend/gen-cert.sh ]; then bash stubs/backend/gen-cert.sh $t/tls; fi
