#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unzips the AARs that the pom copied to
# target/aar, puts their classes on the class path, links every resource with
# Debian's aapt into R and target/resources.ap_, and tells Robolectric where
# the linked resources are. Run by the pom in the generate-sources phase, with
# the build directory as its argument.
set -e
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$t/classes
    case $name in androidx.*|org.robolectric.*) dest=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$dest" || [ $? = 11 ]
    done
    [ "$dest" = "$t/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app keeps its own Manifest class of custom permissions
rm -f "$t/generated-sources/r/chat/tele/android/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
END
