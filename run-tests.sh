#!/usr/bin/env bash
# Starts the ad server stand-in (stubs/AdServer.java) on 127.0.0.1:80 and :443, builds the SDK and
# runs its tests against it, then stops it. Extra arguments go to Maven.
set -eu
cd "$(dirname "$0")"
mkdir -p target
[ -f target/stub.p12 ] || keytool -genkeypair -keystore target/stub.p12 -storetype PKCS12 -storepass changeit \
  -keypass changeit -alias stub -keyalg RSA -validity 3650 -dname CN=api.videoads.example \
  -ext SAN=dns:api.videoads.example,dns:api.adserver.example >/dev/null 2>&1
java stubs/AdServer.java target/stub.p12 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null || { echo "the ad server stand-in did not start" >&2; exit 1; }
  sleep 0.2
done
mvn -B test "$@"
