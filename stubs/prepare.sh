#!/bin/sh
# Host part of the stand-in servers: a JVM hosts file that points every outside host name the app uses
# (stubs/hosts) at this machine's loopback address $2, and a self-signed certificate for those names,
# which the test JVM is told to trust.
set -e
target=$1; ip=$2
mkdir -p "$target"
sed "/^\$/d; s/^/$ip /" stubs/hosts > "$target/hosts"
san=$(sed '/^$/d; s/^/dns:/' stubs/hosts | paste -sd, -)
if [ ! -f "$target/stubs.jks" ] || [ stubs/hosts -nt "$target/stubs.jks" ]; then
  rm -f "$target/stubs.jks"
  keytool -genkeypair -keystore "$target/stubs.jks" -storepass changeit -keypass changeit -alias stubs \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$san" >/dev/null 2>&1
fi
