#!/bin/sh
# The app's start: builds, then runs MainActivity under Robolectric as a phone's launcher would,
# taking the user's taps from the file given, or from standard input (see README.md).
set -e
taps=""
[ $# -gt 0 ] && taps=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false $START_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.mitabex.fongool.start.AppStart $taps
