#!/usr/bin/env bash
# Starts the app here, in Robolectric as its host (stubs/host/AppHost.kt), against the backend
# stand-in (in-process, unless -Dddot.api.baseUrl in JAVA_OPTS points at one already running).
#   tools/start.sh [steps-file]     steps from the file, else typed on standard input
set -eu
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS:-} ${1:+-Dddot.steps=$1} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt):$(cat target/aar-classpath.txt)" \
  com.zenladex.ddot.stubs.host.AppHostKt
