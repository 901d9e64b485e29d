#!/bin/sh
# Stand-in for the native rendering engine, which can't be had here: builds the JNI library
# libVueServer.so from VueServer.c beside this script (x86_64 and aarch64 Linux). The stand-ins of
# the engine's Unix launcher (launcher/UnixLauncher.c) and of the host program (host/VueHost.c)
# are built by it too, given their source and library name.
# Usage: sh stubs/native/build.sh [output directory] [C source] [library name]
#        (defaults: target/native, VueServer.c beside this script, VueServer)
# Needs a C compiler (gcc, or $CC) and a JDK (JAVA_HOME, else the one that runs javac).
set -e
out=${1:-target/native}
src=${2:-$(dirname "$0")/VueServer.c}
lib=${3:-VueServer}
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$out/lib$lib.so" "$src"
