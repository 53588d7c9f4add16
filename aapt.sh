#!/bin/sh
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied into
# target/aar-main and target/aar-test, puts their classes on the class path, makes R with
# Debian's aapt and tells Robolectric where the linked resources are.
set -e
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=""; packages=""
for aar in "$T"/aar-main/*.aar "$T"/aar-test/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  case $aar in */aar-test/*) [ -f "$T/aar-main/$name.aar" ] && continue; out="$T/test-classes";; *) out="$T/classes";; esac
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  rm -f "$out/module-info.class"
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/"@id\//"@+id\//g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cydevik.youtubetomp3
EOF
