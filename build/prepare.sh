#!/usr/bin/env bash
# Run by Maven at generate-sources: explodes the AARs onto the class paths and runs aapt for R
# and the resources apk.
set -euo pipefail
base=$1 target=$2
cd "$base"

# 1. AARs: classes onto target/classes (main) and target/test-classes (test), res for aapt
explode() { # $1: folder of AARs, $2: class folder
  mkdir -p "$2" "$target/exploded"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/exploded/$(basename "$aar" .aar)"
    if [ ! -d "$out" ]; then
      mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x "META-INF/*" >/dev/null 2>&1 || [ $? -eq 11 ]; fi
    done
  done
}
explode "$target/aars" "$target/classes"
explode "$target/aars-test" "$target/test-classes"

# 2. aapt: the app's res first, then each AAR's res
rdir="$target/generated-sources/r"
rm -rf "$rdir" && mkdir -p "$rdir"
res=(-S src/main/res)
pkgs=(io.utk com.appnext com.appnext.banners)
for d in "$target"/exploded/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ] && { [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; }; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$rdir" -F "$target/resources.ap_"
