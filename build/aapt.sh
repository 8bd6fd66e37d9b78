#!/usr/bin/env bash
# Puts the androidx AARs' classes on the class path and compiles the app's res/ with theirs into
# target/resources.ap_ (Debian's aapt v1), with R classes for the app and every library that has resources.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
unpack() { # unpack <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar) dir=$t/aar/$name
    [ -d "$dir" ] && continue  # done already, or a main AAR met again among the test ones
    mkdir -p "$dir" "$2" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    if [ -d "$dir/res" ]; then  # two forms aapt v1 with Android 10's framework-res refuses
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
    fi
  done
}
unpack $t/aars/main $t/classes
unpack $t/aars/test $t/test-classes
res=() pkgs=()
for aar in $t/aars/main/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
r=$t/generated-sources/r
rm -rf "$r" && mkdir -p "$r" $t/r-txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets -I $fw \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$r" --output-text-symbols $t/r-txt -F $t/resources.ap_
# androidx.core's classes read ColorStateListItem_android_lStar, whose attr was dropped above: alias it to lStar
sed -i -E 's/( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r/androidx/core/R.java"
# the app keeps its own R.java: each id it gives must be the one aapt gave
grep -oE 'int [a-z_0-9]+ = 0x7f[0-9a-f]+' src/main/java/bh/prayerclocks/R.java | while read -r _ name _ id; do
  grep -qE " $name $id\$" $t/r-txt/R.txt || { echo "R.java: $name $id differs from aapt's R.txt" >&2; exit 1; }
done
rm "$r/bh/prayerclocks/R.java"
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=bh.prayerclocks\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" "$PWD/src/main/assets" > $t/test-classes/com/android/tools/test_config.properties
