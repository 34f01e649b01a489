#!/usr/bin/env bash
# Puts the AndroidX AARs on Maven's class paths and builds the app's resources with Debian's aapt.
# Run by exec-maven-plugin in generate-sources, from the project root; $1 is the framework jar whose
# resources.arsc aapt links against.
set -euo pipefail
framework=$1
target=target
work=$target/aars/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

resources=()
packages=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # aapt v1 knows only the long form of an id declaration.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$extra"

# The app keeps its own R.java; public.xml pins its ids, and aapt's copy must agree with it.
generated=$target/generated-sources/r/eu/milerio/inspector/R.java
ids() { grep -oE 'int [A-Za-z0-9_]+ *= *0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids src/main/java/eu/milerio/inspector/R.java) <(ids "$generated"))
if [ -n "$missing" ]; then
  echo "aapt assigned other ids than R.java holds:" >&2
  echo "$missing" >&2
  exit 1
fi
rm "$generated"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=eu.milerio.inspector
EOF
