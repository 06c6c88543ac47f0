#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs, links the resources
# with aapt into R and a resource apk, builds the schedule databases from src/main/sql,
# and writes Robolectric's test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
out=${1:-$top/target}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-x"
res_args=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# assets: the bundled files, plus one schedule database a language built from SQL text
assets="$out/assets"; rm -rf "$assets"; mkdir -p "$assets"
[ -d "$top/src/main/assets" ] && cp -r "$top/src/main/assets/." "$assets/"
if [ -f "$top/src/main/sql/schema.sql" ]; then
  for data in "$top"/src/main/sql/schedule_*.sql; do
    [ -e "$data" ] || continue
    db="$assets/$(basename "$data" .sql).sqlite"
    cat "$top/src/main/sql/schema.sql" "$data" | sqlite3 "$db"
  done
fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" -A "$assets" \
  ${extra:+--extra-packages "$extra"}

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$assets
android_custom_package=com.allevan.android.goevent
PROPS
