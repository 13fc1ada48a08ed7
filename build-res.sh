#!/bin/bash
# Builds the library's resource apk, target/resources.apk, with Debian's aapt. aapt always writes
# package id 0x7f; Hypertextlink loads its animations by raw ids of package 0x50, so that byte of
# resources.arsc's package chunk is set to 0x50.
set -e
mkdir -p target/res
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk
cd target/res
unzip -o -q ../resources.apk resources.arsc
pool=$(od -An -tu4 -j16 -N4 resources.arsc)
printf '\x50' | dd of=resources.arsc bs=1 seek=$((12 + pool + 8)) conv=notrunc status=none
zip -q -0 ../resources.apk resources.arsc
