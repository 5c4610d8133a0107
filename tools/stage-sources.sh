#!/usr/bin/env bash
# Copies what the build compiles into BUILD/src-main: src/main/java less the paths in the pom's two
# exclude lists (patterns under src/main/java; * and ** match across folders), and the library
# stand-ins in stubs/sdk. kapt, kotlinc and javac all read BUILD/src-main.
# args: BASEDIR BUILD_DIR "PATTERNS..."
set -euo pipefail
BASEDIR=$1; BUILD=$2; OUT=$BUILD/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
n=0; set -f
for p in ${3:-}; do
  p=${p//\*\*/*}
  while IFS= read -r f; do rm -f "$f"; n=$((n+1)); done < <(find "$OUT" -type f -path "$OUT/$p")
done
[ -d "$BASEDIR/stubs/sdk" ] && cp -r "$BASEDIR/stubs/sdk/." "$OUT/"
find "$OUT" -type d -empty -delete
echo "stage-sources: $(find "$OUT" -type f | wc -l) files staged, $n left out"
