#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs, gathers the sources that are in the
# build, compiles the resources with aapt2 and writes R, and tells Robolectric where they are.
# usage: prepare.sh BASEDIR "EXCLUDED FILES (paths under src/main/java)"
set -euo pipefail
BASE=$1
EXCLUDED=$2
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/res-compiled" "$T/test-classes" "$T/generated-sources/r"

# 1. AARs: classes into target/classes, resources compiled once per AAR.
PACKAGES=privalin.com.tw.cameraview
LIBS=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -d "$dir/res" ] && python3 "$BASE/build/expand_macros.py" "$dir/res"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip=$T/res-compiled/$name.zip
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    LIBS+=(-R "$zip")
    PACKAGES=$PACKAGES:$pkg
  fi
done
rm -rf "$T/classes/META-INF/versions"
# The test-only AARs (test-aars holds every scope): their classes go to target/classes too, the one
# class folder that every compiler here keeps on its class path.
for aar in "$T"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -f "$T/aars/$name.aar" ] || [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
done

# 2. The API 31+ framework attributes that API 29's framework-res.apk lacks.
if [ ! -f "$T/framework-extra.apk" ]; then
  aapt package -f -x -M "$BASE/build/framework/AndroidManifest.xml" -S "$BASE/build/framework/res" \
    -F "$T/framework-extra.apk"
fi

# 3. The sources in the build: src/main/java and the stand-ins, less the files not compiling yet.
SRC=$T/generated-sources/app
rm -rf "$SRC" "$T/generated-sources/kapt" "$T/kaptStubs" && mkdir -p "$SRC"
cp -r "$BASE/src/main/java/." "$SRC/"
for d in "$BASE"/stubs/*/; do [ -d "$d/java" ] && cp -r "$d/java/." "$SRC/"; done
for f in $EXCLUDED; do rm -f "$SRC/$f"; done
# Classes left from the last build would stop kapt from generating them again.
(cd "$SRC" && find . -type d) | while read -r d; do rm -f "$T/classes/$d"/*.class; done

# 4. The app's resources and R (for the app and every library package).
rm -f "$T/res-compiled/app.zip"
aapt2 compile --dir "$BASE/src/main/res" -o "$T/res-compiled/app.zip"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt2 link -o "$T/app.ap_" -I "$FRAMEWORK" -I "$T/framework-extra.apk" \
  --manifest "$BASE/src/main/AndroidManifest.xml" "${LIBS[@]}" "$T/res-compiled/app.zip" \
  --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$PACKAGES"
[ -d "$BASE/src/main/assets" ] && (cd "$BASE/src/main" && zip -qr "$T/app.ap_" assets)

# 5. Robolectric reads the resources from here.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=tw.com.galmevel.view
EOF
