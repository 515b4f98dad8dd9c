#!/usr/bin/env bash
# Copies src/main/java to target/src-main, less each path (relative to src/main/java, globs allowed)
# that build-excludes.txt lists: the parts that stay out of the build (README, "Left out of the build").
set -euo pipefail
basedir=$1 target=$2 excludes=${3:-$1/build-excludes.txt}
out=$target/src-main
rm -rf "$out"; mkdir -p "$target"
cp -r "$basedir/src/main/java" "$out"
[ -f "$excludes" ] || exit 0
cd "$out"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$excludes" | while read -r pattern; do
  [ -n "$pattern" ] || continue
  for f in $pattern; do if [ -e "$f" ]; then rm -rf "$f"; fi; done
done
exit 0
