#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt2: the resources apk that Robolectric reads and the R
# class that the compiler takes. The ids stay those of the hand-kept R.java (--stable-ids).
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen"
awk '/public static final class/ { type = $5 }
     /public static final int/ { sub(/;/, "", $7); print "com.talrivel.call:" type "/" $5 " = " $7 }' \
    src/main/java/com/talrivel/call/R.java > "$out/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$out/compiled.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" \
    --java "$gen" --auto-add-overlay -o target/app-resources.apk "$out/compiled.zip"
