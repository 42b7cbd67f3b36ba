#!/usr/bin/env bash
# Run by Maven in generate-sources. Unzips the AARs that copy-dependencies put in target/aars:
# their classes go to target/classes, their resources are compiled with the app's by aapt, which
# writes R for the app and each library package and the resource package Robolectric loads.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # the classes, and the Kotlin module files that list top-level functions; unzip exits 11 when
    # nothing matches
    unzip -qo "$jar" -x 'META-INF/*' -d $t/classes 2>/dev/null || [ $? -eq 11 ]
    unzip -qo "$jar" 'META-INF/*.kotlin_module' -d $t/classes 2>/dev/null || [ $? -eq 11 ]
  done
  [ -z "$(ls -A "$d/res" 2>/dev/null)" ] || res+=(-S "$d/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R is given in src/main/java with its own ids
  [ "$package" = androidx.cardview ] || packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F $t/resources.ap_
