#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs' classes onto the class path,
# links each app's resources with Debian's aapt, writes the R classes and Robolectric's test_config.
# Usage: android.sh <build dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }
mkdir -p "$out/classes" "$out/test-classes" "$out/aar" "$out/generated-sources/r" "$out/res"

# 1. AAR classes: main AARs into classes/, Robolectric's own test-only AARs into test-classes/.
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  local dir="$out/aar/$name"
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  touch "$dir/.done"
}
for a in "$out"/aars/main/*.aar; do unpack "$a" "$out/classes"; done
for a in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$a")" ] || unpack "$a" "$out/test-classes"
done

# 2. Library resources (aapt1 reads no <id name=".."/> tag) and the packages whose R is needed.
libres=() ; libpkgs=()
for a in "$out"/aars/main/*.aar; do
  dir="$out/aar/$(basename "$a" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    if [ ! -d "$out/res/$(basename "$dir")" ]; then
      cp -r "$dir/res" "$out/res/$(basename "$dir")"
      find "$out/res/$(basename "$dir")" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    libres+=(-S "$out/res/$(basename "$dir")")
  fi
  if [ -s "$dir/R.txt" ]; then
    libpkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. API 29's framework lacks android:attr/lStar (used by androidx.core): a tiny include apk declares it.
lstar="$out/lstar.apk"
if [ ! -f "$lstar" ]; then
  t="$out/lstar"; mkdir -p "$t/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/AndroidManifest.xml"
  cat > "$t/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$t/AndroidManifest.xml" -S "$t/res" -I "$fw" -F "$lstar"
fi

# 4. Each app: link its resources, write R and Robolectric's config.
link() { # app dir name, custom package, extra packages (colon list), library res args...
  local app=$1 pkg=$2 extra=$3; shift 3
  local src="$root/src/main/$app" apk="$out/$app.apk"
  [ -f "$src/AndroidManifest.xml" ] || { echo "android.sh: no $src/AndroidManifest.xml, $app skipped"; return 0; }
  local assets=(); [ -d "$src/assets" ] && assets=(-A "$src/assets")
  # Data-binding layouts (<layout><data/>root</layout>) are linked as their plain root, as the Gradle plugin does.
  local res="$out/res-$app"; rm -rf "$res"; cp -r "$src/res" "$res"
  { grep -l '^<layout' "$res"/layout/*.xml || true; } | xargs -r sed -i -e '/^<layout /d' -e '/^<\/layout>/d' -e '/<data>/,/<\/data>/d'
  rm -f "$apk"
  aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -I "$fw" -I "$lstar" \
    -S "$res" "$@" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$out/generated-sources/r" -F "$apk" 2>"$out/aapt-$app.log" || true
  [ -f "$apk" ] || { grep -v '^ResourceType W' "$out/aapt-$app.log" >&2; echo "aapt failed for $app" >&2; exit 1; }
  mkdir -p "$out/robolectric/$app/com/android/tools"
  cat > "$out/robolectric/$app/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$src/AndroidManifest.xml
android_custom_package=$pkg
PROPS
}
extra=$(IFS=:; echo "com.jalrovo.core:${libpkgs[*]}")
link proj com.jalrovo.proj "$extra" "${libres[@]}"
link powerdrive2 com.ixridex.powerdrive2 ""
