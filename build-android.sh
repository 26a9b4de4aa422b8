#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (their classes onto the class path), makes R
# and target/resources.ap_ with Debian's aapt, and builds libnative-lib.so for this machine with g++.
# Argument: the JDK home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native

res=()
packages=com.quarazo.common
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    [ -d "$d/res" ] || continue
    # forms that aapt v1 rejects
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    # R only for the libraries whose classes read their own
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
        packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -0 ogg -0 wav -0 mp4 \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"

g++ -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" \
    -o $T/native/libnative-lib.so src/main/cpp/native-lib.cpp
