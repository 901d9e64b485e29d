#!/bin/sh
# Stand-in for the native Unix launcher of the rendering engine, which can't be had here: builds
# the JNI library libUnixLauncher.so from UnixLauncher.c beside this script.
# UnixPreloader loads it with System.loadLibrary("UnixLauncher").
# Usage: sh stubs/native/launcher/build.sh [output directory]   (default: target/native)
# Needs a C compiler (gcc, or $CC) and a JDK (JAVA_HOME, else the one that runs javac).
set -e
out=${1:-target/native}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/libUnixLauncher.so" "$(dirname "$0")/UnixLauncher.c"
