#!/usr/bin/env bash
# Starts the stand-in for the app's backend (stubs/backend) on this machine: tools/backend-stub.sh [port]
# It prints its port and base URL; a sign-in's one-time code is printed there too.
set -eu
cd "$(dirname "$0")/.."
mvn -o -q test-compile
m="$HOME/.m2/repository"
exec java -cp "target/test-classes:$m/org/jetbrains/kotlin/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar:$m/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar" \
  com.zenladex.ddot.stubs.backend.BackendStubKt "$@"
