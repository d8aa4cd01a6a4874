#!/bin/sh
# Run by exec-maven-plugin (generate-sources) in the project dir, after maven-dependency-plugin
# copied every AAR dependency to target/aar/; $1 is the test class path.
set -e
T=target
# unpack AARs (classes -> target/classes), jetify Glide 3
java -cp "$1" build/Aar.java $T/aar $T/classes "$1"
# link the app's res and every AAR's res/ with Debian's aapt: R.java for the app package, for the
# custom-fields engine (in.versionx.customfields, same ids) and for each library package; resource
# APK for Robolectric. team.why.nfclibrary.R is committed and not generated again.
RES="-S src/main/res"
PKGS=in.versionx.customfields
for d in $T/aar/*/; do
  if [ -d "${d}res" ]; then
    RES="$RES -S ${d}res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml")"
  fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
