#!/bin/sh
# Starts the broker after `mvn -B package`; JAVA_OPTS may add -D overrides of conf/broker.init.
cd "$(dirname "$0")/.." || exit 1
exec java $JAVA_OPTS --add-exports jdk.compiler/com.sun.tools.javac.util=ALL-UNNAMED \
    -cp "conf:target/classes:target/lib/*" com.dornemex.qing.monitor.broker.BrokerBootStrap
