#!/usr/bin/env bash
# Prepares AAR dependencies and compiles Android resources with Debian's aapt (v1).
# Called by exec-maven-plugin in the generate-sources phase of a module.
#
#   android-res.sh <module-dir> <build-dir> <app-package> [<extra-packages>]
#
# <extra-packages>: ':'-separated packages that get an R class too, besides the app package and the
# package of every AAR (which are added automatically); "none" or empty for none.
#
# Inputs (relative to <module-dir>):   src/main/AndroidManifest.xml, src/main/res, [src/main/assets]
# Inputs (in <build-dir>, written by maven-dependency-plugin:build-classpath with includeTypes=aar):
#   aar-main.path   ':'-separated AAR files of scopes compile+runtime -> classes go to <build-dir>/classes
#   aar-test.path   ':'-separated AAR files of scopes test+provided     -> classes go to <build-dir>/test-classes
# Outputs:
#   <build-dir>/aar/<name>/...                       unpacked AARs (res fixed up for aapt v1)
#   <build-dir>/generated-sources/aapt/**/R.java     R for the app package and every AAR package
#   <build-dir>/generated-sources/aidl/**.java         binder interfaces from src/main/aidl
#   <build-dir>/resources.ap_                        compiled resources (binary manifest, resources.arsc, res/, assets/)
#   <build-dir>/test-classes/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail

MODULE_DIR=$(cd "$1" && pwd)
BUILD_DIR=$2
APP_PACKAGE=$3
EXTRA_PACKAGES=${4:-none}
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$BUILD_DIR"
BUILD_DIR=$(cd "$BUILD_DIR" && pwd)
MANIFEST=$MODULE_DIR/src/main/AndroidManifest.xml
RES=$MODULE_DIR/src/main/res
ASSETS=$MODULE_DIR/src/main/assets
AAR_DIR=$BUILD_DIR/aar
GEN=$BUILD_DIR/generated-sources/aapt

rm -rf "$AAR_DIR" "$GEN" "$BUILD_DIR/aar-test-only.path"
mkdir -p "$AAR_DIR" "$GEN" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes" "$BUILD_DIR/empty-sourcepath"

# 1. unpack AARs (in class path order); put classes.jar (+ libs/*.jar) into the class dir of their scope
unpack() { # $1 = path list file, $2 = class output dir
  local aar name d jar n=0
  [ -s "$1" ] || return 0
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -f "$aar" ] || continue
    n=$((n+1))
    name=$(printf '%s-%03d-%s' "$(basename "$2")" "$n" "$(basename "$aar" .aar)")
    d=$AAR_DIR/$name
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    echo "$name" >> "$AAR_DIR/.order-$(basename "$2")"
  done
}
# the test list holds every AAR of the test class path: keep only those not already in the main list
if [ -s "$BUILD_DIR/aar-test.path" ]; then
  tr ':' '\n' < "$BUILD_DIR/aar-test.path" | grep -vxF -f <(tr ':' '\n' < "$BUILD_DIR/aar-main.path" 2>/dev/null) \
    | paste -sd: - > "$BUILD_DIR/aar-test-only.path" || true
fi
unpack "$BUILD_DIR/aar-main.path" "$BUILD_DIR/classes"
unpack "$BUILD_DIR/aar-test-only.path" "$BUILD_DIR/test-classes"
rm -f "$BUILD_DIR/classes/META-INF/MANIFEST.MF" "$BUILD_DIR/test-classes/META-INF/MANIFEST.MF"

# binder interfaces written as .aidl (src/main/aidl) -> Java in generated-sources/aidl, compiled by default-compile
AIDL_SRC=$MODULE_DIR/src/main/aidl
AIDL_GEN=$BUILD_DIR/generated-sources/aidl
rm -rf "$AIDL_GEN"
mkdir -p "$AIDL_GEN"
if [ -d "$AIDL_SRC" ]; then
  AIDL=${AIDL:-aidl}
  command -v "$AIDL" > /dev/null || { echo "android-res.sh: missing aidl (apt-get install aidl)" >&2; exit 1; }
  # parcelable declarations only name Java classes; interfaces become Java
  find "$AIDL_SRC" -name '*.aidl' | LC_ALL=C sort | while read -r f; do
    grep -qE '^[[:space:]]*(oneway[[:space:]]+)?interface[[:space:]]' "$f" || continue
    # an interface whose Java (Stub and Proxy) the tree already holds is only declared here
    rel=${f#"$AIDL_SRC"/}
    [ -f "$MODULE_DIR/src/main/java/${rel%.aidl}.java" ] && continue
    "$AIDL" --lang=java -I "$AIDL_SRC" -o "$AIDL_GEN" "$f"
  done
fi

# a module without src/main/AndroidManifest.xml only gets its AAR classes
if [ ! -f "$MANIFEST" ]; then
  echo "android-res.sh: no $MANIFEST, AAR classes only ($(ls "$AAR_DIR" | wc -l) AARs)"
  exit 0
fi
for f in "$AAPT" "$FRAMEWORK_RES"; do
  [ -e "$f" ] || { echo "android-res.sh: missing $f (apt-get install aapt android-framework-res)" >&2; exit 1; }
done

# 2. resource dirs and packages of the runtime AARs
S_ARGS=()
PKGS=()
if [ -f "$AAR_DIR/.order-classes" ]; then
  while read -r name; do
    d=$AAR_DIR/$name
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && PKGS+=("$pkg")
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name="x"/> short form that aapt2-built AARs use
      { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'
      S_ARGS+=(-S "$d/res")
    fi
  done < "$AAR_DIR/.order-classes"
fi

# 3. framework attributes newer than Debian's framework-res.apk (API 29) that AAR resources use.
#    A tiny resource package named "android" declares them with their real public ids
#    (values from android.R.attr of android-all), and is passed as a second -I.
SHIM=$BUILD_DIR/aapt-shim
mkdir -p "$SHIM/res/values"
cat > "$SHIM/AndroidManifest.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$SHIM/res/values/attrs.xml" <<'XML'
<resources>
  <!-- API 31: android.R.attr.lStar = 0x01010647 (used by androidx.core >= 1.7 ColorStateListItem) -->
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$SHIM/AndroidManifest.xml" -S "$SHIM/res" -F "$SHIM/android-shim.apk" > "$SHIM/aapt.log" 2>&1 \
  || { cat "$SHIM/aapt.log" >&2; exit 1; }

# 4. compile resources: app res first (highest priority), then the AARs in dependency order
APP_S=()
[ -d "$RES" ] && APP_S=(-S "$RES")
A_ARGS=()
[ -d "$ASSETS" ] && A_ARGS=(-A "$ASSETS")
if [ -n "$EXTRA_PACKAGES" ] && [ "$EXTRA_PACKAGES" != none ]; then
  IFS=: read -r -a MORE <<< "$EXTRA_PACKAGES"
  PKGS+=("${MORE[@]}")
fi
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA=(--extra-packages "$(printf '%s\n' "${PKGS[@]}" | awk '!seen[$0]++' | paste -sd: -)")
fi
set +e
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${APP_S[@]}" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -I "$SHIM/android-shim.apk" \
  -J "$GEN" "${EXTRA[@]}" \
  -F "$BUILD_DIR/resources.ap_" > "$BUILD_DIR/aapt.log" 2>&1
rc=$?
set -e
# the shim makes aapt print harmless "ResourceType W ... entry count inconsistent / beyond type entryCount" lines
grep -v '^ResourceType W ' "$BUILD_DIR/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "android-res.sh: aapt failed ($rc), see $BUILD_DIR/aapt.log" >&2; exit $rc; }

# R constants are inlined by javac, and maven-compiler-plugin's stale check does not notice a changed R
# ("Nothing to compile"): when any R.java changed, drop the compiler's state so that it recompiles all
R_SUM=$(find "$GEN" -name R.java | LC_ALL=C sort | xargs cat | sha1sum | cut -d' ' -f1)
if [ "$R_SUM" != "$(cat "$BUILD_DIR/aapt-r.sha1" 2>/dev/null)" ]; then
  rm -rf "$BUILD_DIR/maven-status/maven-compiler-plugin/compile/default-compile" \
         "$BUILD_DIR/maven-status/maven-compiler-plugin/testCompile/default-testCompile"
  echo "$R_SUM" > "$BUILD_DIR/aapt-r.sha1"
fi

# 5. Robolectric (binary resources mode) reads this from the test class path
CFG=$BUILD_DIR/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$BUILD_DIR/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: $(ls "$AAR_DIR" | wc -l) AARs, $(find "$GEN" -name R.java | wc -l) R.java, $BUILD_DIR/resources.ap_"
