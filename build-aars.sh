#!/usr/bin/env bash
# Merge every unpacked AAR's res (the app has none of its own) with Debian's aapt (v1, Android 10),
# generate R.java for the app and every library package, build the resource apk,
# and write Robolectric's test_config.properties.
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
OUT=$TARGET/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip missing: apt-get install unzip" >&2; exit 1; }
rm -rf "$OUT" "$TARGET/generated-sources/r"; mkdir -p "$OUT/res" "$OUT/x" "$TARGET/generated-sources/r"
# explode each AAR (plain jars are unzipped as they are); its classes.jar (+ libs/*.jar) go into target/classes (compile scope) or target/test-classes (test scope)
for scope in main test; do
  dest=$TARGET/classes; [ $scope = test ] && dest=$TARGET/test-classes
  mkdir -p "$dest"
  for f in "$TARGET"/aars/$scope/*.aar "$TARGET"/aars/$scope/*.jar; do
    [ -f "$f" ] || continue
    case $f in *.jar) unzip -q -o "$f" -d "$dest" -x 'META-INF/MANIFEST.MF'; continue;; esac  # plain jars (collection-jvm, ...)
    x="$OUT/x/$scope/$(basename "$f" .aar)"; mkdir -p "$x"
    unzip -q -o "$f" -d "$x" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
  done
done
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
RES_ARGS=()
PKGS=()
i=0
for aar in "$OUT"/x/main/* "$OUT"/x/test/*; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  [ -d "$aar/res" ] || continue
  i=$((i+1)); d="$OUT/res/$i-$(basename "$aar")"
  cp -r "$aar/res" "$d"
  # aapt 10 links against API 29 framework-res, which lacks android:lStar (API 31; androidx.core's ColorStateListItem)
  { grep -rlE 'android:lStar' "$d" || true; } | xargs -r sed -i -E '/android:lStar/d'
  # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item type="id" name="x"/>
  { grep -rl '<id ' "$d/values" 2>/dev/null || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  RES_ARGS+=(-S "$d")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -J "$TARGET/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: alias it to the
# library's own lStar index so the class links (no NoSuchFieldError)
{ grep -rl 'ColorStateListItem_lStar = ' "$TARGET/generated-sources/r" || true; } | xargs -r sed -i -E \
  's/^(\s*)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/'
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $i res dirs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages"
