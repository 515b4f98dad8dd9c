#!/usr/bin/env bash
# Copies src/main/java to target/src-main and src/test/java to target/src-test, less each path
# (relative to the source root, globs allowed) that build-excludes.txt lists: the parts that stay out
# of the build (README, "Left out of the build"), with the tests of those parts.
set -euo pipefail
basedir=$1 target=$2 excludes=${3:-$1/build-excludes.txt}
mkdir -p "$target"
for pair in main:src-main test:src-test; do
  src=$basedir/src/${pair%%:*}/java out=$target/${pair##*:}
  rm -rf "$out"
  if [ -d "$src" ]; then cp -r "$src" "$out"; else mkdir -p "$out"; fi
  [ -f "$excludes" ] || continue
  (cd "$out"
   sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$excludes" | while read -r pattern; do
     [ -n "$pattern" ] || continue
     for f in $pattern; do if [ -e "$f" ]; then rm -rf "$f"; fi; done
   done)
done
exit 0
