#!/bin/sh
# Starts the server (or, with -setup, its setup wizard). The server home is the current folder:
# conf/, repository/, archive/, work/ and log/ are made there. Build first (see README.md).
BASE="$(cd "$(dirname "$0")/.." && pwd)"
TARGET="$BASE/001_torrotro/target"
if [ ! -d "$TARGET/classes" ] || [ ! -d "$TARGET/lib" ]; then
    echo "The server is not built: run 'mvn -B package' in $BASE first." >&2
    exit 1
fi
# conf/ comes first on the class path: the Spring context reads conf/xl-release-server.conf from there.
exec java $JAVA_OPTS --add-opens java.base/java.lang=ALL-UNNAMED --add-exports java.naming/com.sun.jndi.ldap=ALL-UNNAMED -Dorg.jboss.logging.provider=slf4j \
    -cp "$PWD/conf/:$TARGET/classes:$TARGET/lib/*" \
    com.torrotro.xlrelease.XLReleaseBootstrapper "$@"
