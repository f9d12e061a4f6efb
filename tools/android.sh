#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after dependency:copy-dependencies of the AARs. Needs aapt, unzip.
# 1. links every file of src/main/java that kept-out.txt does not list into target/src (the build's source root);
# 2. unpacks the AARs' classes; 3. builds the resource APK with Debian's aapt, the app's ids pinned to the
# checked-in R.java; 4. writes each library's R class.
set -euo pipefail
cd "$(dirname "$0")/.."
APP_PKG=ru.garsario.garsario; APP_R=src/main/java/${APP_PKG//.//}/R.java   # R.java is checked in
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29, from Debian's android-framework-res
T=target/aapt; GEN=target/generated-sources/aapt; TGEN=target/generated-test-sources/aapt
rm -rf "$T" "$GEN" "$TGEN" target/aars target/src
mkdir -p "$T/public/values" "$T/r" "$GEN" "$TGEN" target/classes target/test-classes target/aars target/src
# 1. the sources in the build
{ grep -v -e '^#' -e '^[[:space:]]*$' "${KEPT_OUT:-kept-out.txt}" || true; } | sed 's/[[:space:]]*$//' | sort -u > "$T/kept-out"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./|src/main/java/|') | sort \
  | comm -23 - "$T/kept-out" | sed 's|^src/main/java/||' > "$T/sources"
(cd src/main/java && xargs -r -d '\n' cp -l --parents -t ../../../target/src < "../../../$T/sources")
# stand-ins for device and native libraries that are not served (stubs/android, one source tree)
(cd stubs/android && find . \( -name '*.java' -o -name '*.kt' \) | xargs -r cp -l --parents -t ../../target/src)
# 2. unpack AARs; classes of main ones into target/classes, of test-only ones into target/test-classes
for f in target/aar-files/all/*.aar; do
  n=$(basename "$f" .aar); d=target/aars/$n; out=target/test-classes
  if [ -f "target/aar-files/main/$n.aar" ]; then out=target/classes; fi
  unzip -qo "$f" classes.jar 'libs/*.jar' R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qn "$j" -d $out; fi; done
  if [ "$out" != target/classes ]; then touch "$d/TEST_ONLY"; fi
done
# 3. public.xml from the checked-in R.java, so aapt gives every app resource the id R.java has
ids() { awk '/static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i + 1); sub(/[^a-z_].*/, "", t) } }
  match($0, /int [A-Za-z0-9_]+ *= *0x7f[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s);
    i = index(s, "="); print t "/" substr(s, 1, i) tolower(substr(s, i + 1)) }' "$1" | sort; }
ids "$APP_R" > "$T/want.txt"
{ echo '<resources>'; sed -e 's|\(.*\)/\(.*\)=\(.*\)|  <public type="\1" name="\2" id="\3"/>|' \
    -e '/type="style"/s/_/./g' "$T/want.txt"
  echo '</resources>'; } > "$T/public/values/public.xml"
# every AAR with resources: an -S dir (after the app's: first wins) and its package for --extra-packages
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1; }
res=(-S "$T/public" -S src/main/res); pkgs=()
for d in target/aars/*/; do
  [ -s "$d/R.txt" ] || continue
  pkgs+=("$(pkg "$d")")
  [ -d "$d/res" ] || continue
  # aapt 1 links against API 29: drop android:lStar (API 31); it lacks aapt2's <id name=".."/>
  { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i -E 's/ *android:lStar="[^"]*"//;
      s#<attr name="android:lStar"[^>]*/>##; s#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g'
  res+=(-S "$d/res")
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
  "${assets[@]}" --min-sdk-version 24 --target-sdk-version 35 --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J "$T/r" -F target/resources.ap_ > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
# 4. library R classes into (test) sources; aapt's app R must equal the checked-in one, then it is dropped
for d in target/aars/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(pkg "$d"); p=${p//.//}; dest=$GEN; if [ -f "$d/TEST_ONLY" ]; then dest=$TGEN; fi
  mkdir -p "$dest/$p"; cp "$T/r/$p/R.java" "$dest/$p/"
done
ids "$T/r/${APP_PKG//.//}/R.java" > "$T/got.txt"
if comm -23 "$T/want.txt" "$T/got.txt" | grep .; then echo "android.sh: ids above differ from $APP_R" >&2; exit 1; fi
echo "android.sh: $(wc -l < "$T/sources") sources, $(find "$GEN" "$TGEN" -name R.java | wc -l) library R classes"
