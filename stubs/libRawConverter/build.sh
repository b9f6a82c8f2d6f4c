#!/usr/bin/env bash
# Builds the stand-in libRawConverter.so over Debian's LibRaw (libraw-dev) into
# target/classes/libRawNatives/linux-amd64, where LibRawLoader looks for it. Skipped, with a
# notice, when the compiler or LibRaw's headers are missing.
set -e
cd "$(dirname "$0")/../.."
out=target/classes/libRawNatives/linux-amd64
if ! command -v gcc >/dev/null || [ ! -f /usr/include/libraw/libraw.h ]; then
  echo "libRawConverter: gcc or libraw-dev missing, native part not built"; exit 0
fi
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/libRawConverter/libRawConverter.c -lraw -o "$out/libRawConverter.so"
# LibRawLoader copies and loads libraw.so and libiconv.so before the converter: the first is
# Debian's LibRaw itself, the second an empty library, as glibc holds iconv already.
cp "$(readlink -f "$(gcc -print-file-name=libraw.so)")" "$out/libraw.so"
gcc -shared -fPIC -x c /dev/null -o "$out/libiconv.so"
