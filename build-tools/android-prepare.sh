#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (Maven handles no AARs itself):
# unpacks the AARs that copy-dependencies put in target/aar/{main,test}, puts their classes on the
# class paths, compiles src/main/res with the libraries' res through Debian's aapt into
# target/resources.ap_ (read by Robolectric) and compiles the libraries' R classes.
# The app's own R.java is checked in; src/main/res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/android-r
unpacked=$target/aar-unpacked
rm -rf "$gen" "$unpacked"
mkdir -p "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target"/aar/"$scope"/*/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # The test scope holds the main AARs too; each library is taken once.
        [ "$scope" = test ] && [ -d "$unpacked/main/$name" ] && continue
        dir=$unpacked/$scope/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name=...> and the android:lStar attribute in library values.
            for values in "$dir"/res/values*/values*.xml; do
                [ -f "$values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
                    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' "$values"
            done
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/app/rosa/assistant/R.java"
find "$gen" -name R.java > "$target/library-r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/library-r-sources.txt"
