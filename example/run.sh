#!/usr/bin/env bash
# Lays out the example's deploy directory in example/target/deploy (the applications of example/deploy,
# the module jars under module/<moduleId>/0.1.0/) and starts the example host: bash example/run.sh [port]
# java.lang is opened so that the noserver module can clear a request thread's inherited access control context.
set -e
cd "$(dirname "$0")"
port=${1:-8080}
[ -d target/module ] || (cd .. && mvn -B -q package -DskipTests)
rm -rf target/deploy && mkdir -p target/deploy
cp -r deploy/domain target/module target/deploy/
sed "s/^com.zenlafen.system.port=.*/com.zenlafen.system.port=$port/" host.properties > target/host.properties
echo $$ > target/host.pid
exec java --add-opens java.base/java.lang=ALL-UNNAMED -Dcom.zenlafen.module.noserver.warmupUrl=http://127.0.0.1:$port/system/heartbeat -cp "target/classes:target/lib/*" com.zenlafen.example.ExampleHost target/host.properties
