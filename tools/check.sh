#!/usr/bin/env bash
# Compiles every source file, the excluded ones too, in a build folder of its own, and prints
# javac's errors: a way to see what still keeps a file out of the build.
#   tools/check.sh [BUILD_DIR] [PATH_FILTER]   e.g. tools/check.sh /tmp/check-tb flipplanet/ToolBox
set -uo pipefail
cd "$(dirname "$0")/.."
D=${1:-/tmp/check-$$}; F=${2:-}
mkdir -p "$D"
mvn -q -o -Dbuild.dir="$D" generate-sources >"$D/mvn.log" 2>&1 || mvn -q -Dbuild.dir="$D" generate-sources >"$D/mvn.log" 2>&1 \
  || { echo "aapt/maven failed:"; tail -30 "$D/mvn.log"; exit 1; }
mvn -q -o -Dbuild.dir="$D" dependency:build-classpath -Dmdep.outputFile="$D/cp.txt" -Dmdep.includeScope=compile >/dev/null 2>&1 \
  || mvn -q -Dbuild.dir="$D" dependency:build-classpath -Dmdep.outputFile="$D/cp.txt" -Dmdep.includeScope=compile >/dev/null
rm -rf "$D/out" && mkdir -p "$D/out"
find src/main/java stubs "$D/generated-sources/r" -name '*.java' > "$D/sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:full -d "$D/out" -cp "$(cat "$D/cp.txt"):$D/classes" @"$D/sources.txt" > "$D/javac.log" 2>&1
if [ -n "$F" ]; then grep -A3 -- "$F" "$D/javac.log" | head -400; else head -400 "$D/javac.log"; fi
echo "-- errors by file:"
grep -oE '^[^ ]+\.java:[0-9]+: error' "$D/javac.log" | cut -d: -f1 | sort | uniq -c | sort -rn | head -80
