#!/bin/sh
# Stand-in for the native host program that embeds the viewer (com.bc.amviewxbeans.JVueWrapper),
# which can't be had here: builds its JNI library libVueHost.so from VueHost.c beside this script.
# VueFileListenerImpl loads it with System.load(<full path>).
# Usage: sh stubs/native/host/build.sh [output directory]   (default: target/native)
# Needs a C compiler (gcc, or $CC) and a JDK (JAVA_HOME, else the one that runs javac).
set -e
out=${1:-target/native}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/libVueHost.so" "$(dirname "$0")/VueHost.c"
