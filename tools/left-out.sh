#!/usr/bin/env bash
# Rewrites left-out.txt from scratch: compiles everything, leaves out each file with an error,
# and repeats until the rest compiles.
set -u
cd "$(dirname "$0")/.."
: > left-out.txt
for i in $(seq 1 20); do
  mvn -o -q compile > target/left-out.log 2>&1 && break
  grep -q 'ERROR.*file:///' target/left-out.log || { tail -20 target/left-out.log; exit 1; }
  grep 'ERROR.*file:///' target/left-out.log | sed -E 's|.*/main-src/([^:]+):.*|src/main/java/\1|' >> left-out.txt
  sort -u left-out.txt -o left-out.txt
done
wc -l < left-out.txt
