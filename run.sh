#!/usr/bin/env bash
# Starts the gateway stand-in and the browser in MicroEmulator's window; "./run.sh headless" runs it without one.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath || exit 1
classpath="target/classes:$(cat target/classpath)"
java -cp "$classpath" unnamed.Gateway &
gateway=$!
trap 'kill $gateway' EXIT
main=org.microemu.app.Main
[ "$1" = headless ] && main=org.microemu.app.Headless
java ${CAMERA:+-Dcamera.picture=$CAMERA} -cp "$classpath" $main --appclassloader system --rms file --propertiesjad browser.jad unnamed.M
