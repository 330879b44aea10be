#!/usr/bin/env bash
# Builds the native stand-ins of stubs/src/main/c into BUILD_DIR/native (one lib<name>.so per
# .c file): huks_hal.c stands in for the key store's native library and needs libsodium-dev.
# Usage: build-native.sh BUILD_DIR
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?usage: build-native.sh BUILD_DIR}/native
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in "$here"/src/main/c/*.c; do
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    "$c" -o "$out/lib$name.so" -Wl,--as-needed -lsodium
done
