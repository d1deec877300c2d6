#!/usr/bin/env bash
# Unpacks every AAR that Maven copied, puts its classes on the class path (the output folder),
# and links the app's res/ with the libraries' res/ through Debian's aapt, which writes R for the
# app and for each library package.
# Usage: aar.sh <aar folder> <R source folder> <classes folder> <resources apk>
set -euo pipefail
mkdir -p "$2" "$3"
aars=$(cd "$1" && pwd) rdir=$(cd "$2" && pwd) classes=$(cd "$3" && pwd) apk=$4
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$apk" --extra-packages "$extra"
