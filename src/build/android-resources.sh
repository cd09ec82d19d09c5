#!/usr/bin/env bash
# Maven puts no AAR on a class path and AARs carry no R class. This unpacks the AARs that the
# dependency plugin copied into target/aar/{main,test}, merges their jars into target/classes or
# target/test-classes, and runs aapt over the app's and the AARs' resources: it writes R (app and
# support packages) and the binary resource APK that Robolectric loads.
# Usage: android-resources.sh <framework-res.apk> <output.apk>
set -euo pipefail
framework=$1 apk=$2
t=target
res=(-S src/main/res)
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit 11: nothing left to unpack (an umbrella AAR's classes.jar holds only META-INF)
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
    done
    if [ "$scope" = main ] && [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  --custom-package com.torlevio.gadget.lib.alarm \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$apk"
