#!/usr/bin/env bash
# Compiles the whole tree, kept-out.txt ignored, and writes every Kotlin error to target/all-errors.txt
# as "src/main/java/...:line:col: message", to show what each part still lacks. Slow; run it rarely.
cd "$(dirname "$0")/.."
KEPT_OUT=/dev/null mvn -o -B compile > target/all-compile.log 2>&1
grep -E '^\[ERROR\] (file://)?/' target/all-compile.log | sed -E 's#^\[ERROR\] (file://)?[^ ]*/target/src/#src/main/java/#; s#^([^ ]*):([0-9]+):([0-9]+) #\1:\2:\3: #' \
  | sort -u > target/all-errors.txt
echo "$(wc -l < target/all-errors.txt) errors in $(cut -d: -f1 target/all-errors.txt | sort -u | wc -l) files: target/all-errors.txt"
