#!/usr/bin/env bash
# The Android Gradle plugin's part, for Maven: unpacks each AAR that Maven copied to TARGET/aars, puts its
# classes into TARGET/classes (the class path of compile and tests), and links the app's res/ with every
# AAR's res/ through Debian's aapt: R sources for the app, com.selrovio.utils and each AAR package, and
# TARGET/resources.ap_ (shipped values) and TARGET/resources-test.ap_ (src/test/res taken first).
# Usage: scripts/android.sh TARGET
set -euo pipefail
target=$1
libs=() pkgs=com.selrovio.utils
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
  fi
  [ -d "$d/res" ] || continue
  libs+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
link() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "$@" "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs"
}
link -m -J "$target/generated-sources/r" -S src/main/res -F "$target/resources.ap_"
link -S src/test/res -S src/main/res -F "$target/resources-test.ap_"
