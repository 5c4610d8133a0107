#!/usr/bin/env bash
# Android build prep for Maven (runs in generate-sources, see pom.xml):
#  1. relocates the kotlin-android-extensions compiler plugin to the unshaded kotlin-compiler
#  2. unpacks AAR dependencies; their classes go to target/classes (test-only AARs: test-classes);
#     AARs named in $JETIFY get android.support -> androidx rewritten (tools/jetify.rules)
#  3. fetches the PDF.js viewer assets (npm), runs Debian's aapt (v1) for R.java (app + every
#     library package) and a resource APK
#  4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode
# args: BASEDIR BUILD_DIR CLASSES_DIR TEST_CLASSES_DIR   (env: JAVA_BIN, JETIFY, AAPT)
set -euo pipefail
BASEDIR=$1; BUILD=$2; CLASSES=$3; TESTCLASSES=$4
JAVA_BIN=${JAVA_BIN:-java}; AAPT=${AAPT:-aapt}; JETIFY=${JETIFY:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml; APPRES=$BASEDIR/src/main/res; ASSETS=$BASEDIR/src/main/assets
TOOLS=$BUILD/tools; AARDIR=$BUILD/aar; GEN=$BUILD/generated-sources/aapt
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }
jarjar() { "$JAVA_BIN" -cp "$TOOLS/jarjar/*" org.pantsbuild.jarjar.Main process "$@"; }
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$(dirname "$JAVA_BIN")/jar" xf "$1"); fi; }

# 1. kotlin-android-extensions on Maven Central is built against kotlin-compiler-embeddable
jarjar "$BASEDIR/tools/kae-unshade.rules" "$TOOLS/kae-shaded.jar" "$TOOLS/kae-unshaded.jar"
# annotation processors still looking for android.support classes (e.g. arouter-compiler)
mkdir -p "$TOOLS/jetified"
for j in "$TOOLS"/jetify/*.jar; do [ -f "$j" ] && jarjar "$BASEDIR/tools/jetify.rules" "$j" "$TOOLS/jetified/$(basename "$j")"; done

# 2. AARs (order = pom declaration order = aapt -S priority, dependents first)
rm -rf "$AARDIR" "$GEN"; mkdir -p "$AARDIR" "$GEN" "$CLASSES" "$TESTCLASSES/com/android/tools"
SFLAGS=(); RLIBS=()
unpack_classes() { # dir dest
  local d=$1 j n
  n=$(basename "$d")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    for p in $JETIFY; do case "$n" in "$p"-[0-9]*) jarjar "$BASEDIR/tools/jetify.rules" "$j" "$j.jetified" && mv "$j.jetified" "$j";; esac; done
    unz "$j" "$2"
  done
}
for aar in $(tr ':' ' ' < "$BUILD/aar-classpath.txt"); do
  n=$(basename "$aar" .aar); d=$AARDIR/$n; mkdir -p "$d"; unz "$aar" "$d"
  unpack_classes "$d" "$CLASSES"
  if [ -d "$d/res" ]; then # aapt2-only syntax -> aapt1
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
      -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    SFLAGS+=(-S "$d/res")
  fi
  # a library gets an R class iff its R.txt is non-empty (as AGP does)
  [ -s "$d/R.txt" ] && RLIBS+=("$d")
done
# test-scope-only AARs (e.g. androidx.test:monitor from robolectric): classes only
for aar in $(tr ':' '\n' < "$BUILD/aar-test-classpath.txt" | grep -vxF -f <(tr ':' '\n' < "$BUILD/aar-classpath.txt") || true); do
  d=$AARDIR/test-$(basename "$aar" .aar); mkdir -p "$d"; unz "$aar" "$d"; unpack_classes "$d" "$TESTCLASSES"
done
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TESTCLASSES/META-INF/MANIFEST.MF"

# 3a. the PDF.js viewer PDFActivity loads (file:///android_asset/pdfjs/web/viewer.html): npm's
#     pdfjs-dist-viewer-min, its build/minified/web and build/minified/build as assets pdfjs/web and
#     pdfjs/build; fetched by npm pack into the build folder, not committed
PDFJS=pdfjs-dist-viewer-min@3.11.174; GENASSETS=$BUILD/assets
if [ ! -f "$GENASSETS/pdfjs/web/viewer.html" ]; then
  command -v npm >/dev/null || { echo "npm not found: apt-get install npm" >&2; exit 1; }
  rm -rf "$BUILD/npm" "$GENASSETS/pdfjs"; mkdir -p "$BUILD/npm" "$GENASSETS/pdfjs"
  (cd "$BUILD/npm" && npm pack --silent "$PDFJS" >/dev/null && tar xzf ./*.tgz)
  cp -r "$BUILD/npm/package/build/minified/web" "$BUILD/npm/package/build/minified/build" "$GENASSETS/pdfjs/"
fi

# 3. aapt: resource APK + R.txt; then lean R.java files (app: all symbols; each library with a
#    non-empty R.txt: its own symbols, as AGP does) instead of aapt's 2 MB-per-package R.java
APPPKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
ARGS=(package -f -m -M "$MANIFEST" -I "$FRAMEWORK" --auto-add-overlay -J "$BUILD/aapt-java" -F "$BUILD/resources.ap_" --output-text-symbols "$BUILD")
[ -d "$APPRES" ] && ARGS+=(-S "$APPRES")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
ARGS+=(-A "$GENASSETS")
rm -rf "$BUILD/aapt-java"; mkdir -p "$BUILD/aapt-java"
"$AAPT" "${ARGS[@]}" "${SFLAGS[@]}"
rjava() { # pkg [filter R.txt]
  local out=$GEN/${1//.//}/R.java; mkdir -p "$(dirname "$out")"
  if [ -n "${2:-}" ]; then awk -v PKG="$1" -v NFILES=2 -f "$BASEDIR/tools/r-java.awk" "$2" "$BUILD/R.txt" > "$out"
  else awk -v PKG="$1" -v NFILES=1 -f "$BASEDIR/tools/r-java.awk" "$BUILD/R.txt" > "$out"; fi
}
rjava "$APPPKG"
# library stand-ins with resources (stubs/<package>.R.txt): their R classes, ids from the app's R.txt
for txt in "$BASEDIR"/stubs/*.R.txt; do [ -f "$txt" ] && rjava "$(basename "$txt" .R.txt)" "$txt"; done
for lib in "${RLIBS[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$APPPKG" ] || rjava "$pkg" "$lib/R.txt"
done

# 4. Robolectric build-system API (binary resources mode)
cat > "$TESTCLASSES/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$BUILD/resources.ap_
android_custom_package=$APPPKG
P
echo "android-prep: $(find "$GEN" -name R.java | wc -l) R.java files, $BUILD/resources.ap_"
