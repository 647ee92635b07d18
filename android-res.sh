#!/bin/sh
# AAR classes and Android resources for a Maven build, without Gradle or the Android SDK.
# exec-maven-plugin runs it in generate-sources, from the module folder, after
# dependency:copy-dependencies has copied every AAR (transitive ones too) to target/aar/<scope>/.
#   1. unzips each AAR; its classes.jar (and libs/*.jar) are unzipped into target/classes, or into
#      target/test-classes for test-scope AARs: those folders are on the compile and test class paths
#   2. aapt merges src/main/res with every main AAR's res/ and writes R.java for the app's package,
#      for each AAR package whose classes use R, and for the extra packages in $1; and writes
#      target/resources.ap_ (resources.arsc, compiled XML, assets) for Robolectric
#   3. compiles the R classes into target/classes
# $1: extra packages that get an R class too, colon separated (may be empty)
# Needs: aapt, android-framework-res, unzip (Debian packages), javac.
set -eu
EXTRA=${1:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res
T=target
X=$T/aar-unpacked

rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res=""
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
pkgs=$EXTRA
for aar in "$T"/aar/*/*.aar; do
  [ -f "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"

  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  [ "$scope" = test ] && continue   # test AARs (androidx.test:monitor, ...): classes only

  # AARs are built by aapt2 against a newer Android than Debian's framework-res (API 29).
  # Rewrite, in this unpacked copy, what Debian's aapt (aapt1) rejects:
  #  - <id name="x"/> is aapt2 shorthand: write <item type="id" name="x"/>
  #  - <attr format=".." name="android:x"/> in a declare-styleable: aapt1 wants no format there
  #  - android:lStar (API 31, in androidx.core >= 1.7) does not exist in API 29: declare a local
  #    attr android_lStar instead; it yields the same R field (ColorStateListItem_android_lStar)
  #    that the library's code reads
  for f in "$d"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
           -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$f"
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -d "$d/assets" ]; then assets="$assets -A $d/assets"; fi
  # an R class in the AAR's package, if its classes use one (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done

# The app's res/ comes first: with several -S, aapt takes a resource from the first that has it.
# --auto-add-overlay: the later -S folders may add resources, not only override them.
# shellcheck disable=SC2086  # $res and $assets are lists of options
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $res $assets \
  -I "$FRAMEWORK" \
  --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# Compiled here rather than added as a source root: kotlinc then reads R as classes instead of
# parsing every R.java (each holds all ids, about 26,000 lines here), which took it ~20 s more.
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"
