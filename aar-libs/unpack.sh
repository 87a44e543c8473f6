#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aars: its classes (classes.jar, libs/*.jar) into $1/classes, the
# output of this module, and its res/ and manifest into $1/aar-res/<name>/ for aapt. aapt v1 reads
# resources up to API 29, so a few newer forms are rewritten and res/*-v30+ folders are dropped.
set -euo pipefail
target=$1
rm -rf "$target/aar-res" "$target/aar-tmp"
mkdir -p "$target/classes" "$target/aar-res" "$target/aar-tmp"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    tmp="$target/aar-tmp/$name"
    mkdir -p "$tmp"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        out="$target/aar-res/$name"
        mkdir -p "$out"
        cp -r "$tmp/res" "$out/res"
        cp "$tmp/AndroidManifest.xml" "$out/"
        find "$out/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
        find "$out/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' \
            -e 's#"@id/#"@+id/#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g' {} +
    fi
done
rm -rf "$target/aar-tmp" "$target/classes/META-INF"
