#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies has put every AAR into target/aars.
# 1. unpacks each AAR into target/aar/<name>/ and its classes.jar into target/classes (so on the class paths);
# 2. links src/main/res and the res of every AAR against Debian's API 29 framework-res into target/app.ap_
#    (Robolectric loads it, see src/test/resources/com/android/tools/test_config.properties) and writes R.java
#    for the app's package and for the package of every AAR (their classes read their own R).
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
S="-S ../src/main/res"
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
done
rm -f aars/*.aar   # copied anew by each build, so a changed version leaves no stale AAR behind
# aapt v1 does not know aapt2's <id name="x"/> (lifecycle 2.3, savedstate 1.1)
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S \
  -J generated-sources/r --extra-packages "$PKGS" -F app.ap_
