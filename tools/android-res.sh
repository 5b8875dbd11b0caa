#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path (target/classes, test-only ones in
# target/test-classes), then packages the app's and the libraries' resources with Debian's aapt
# into target/app.ap_ (read by Robolectric) and writes the libraries' R classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes"

if [ ! -f "$T/aar-x/.done" ]; then
    rm -rf "$T/aar-x"
    for aar in $(find "$T/aar/all" -name '*.aar' | sort); do
        name=$(basename "$aar" .aar)
        dest="$T/aar-x/$name"
        mkdir -p "$dest"
        unzip -qo "$aar" -d "$dest"
        if [ -n "$(find "$T/aar/main" -name "$name.aar")" ]; then out="$T/classes"; else out="$T/test-classes"; fi
        for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
        done
        # aapt 1 rejects some syntax of newer AARs: fix the unpacked copies.
        if [ -d "$dest/res" ]; then
            find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
            find "$dest/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        if [ -z "$(find "$T/aar/main" -name "$name.aar")" ]; then rm -rf "$dest/res"; fi
    done
    touch "$T/aar-x/.done"
fi

res_args=() packages=()
for dir in "$T"/aar-x/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
# The source tree holds these two.
rm -f "$T/generated-sources/r/com/pelteria/datacollector/R.java" \
      "$T/generated-sources/r/androidx/recyclerview/R.java"
