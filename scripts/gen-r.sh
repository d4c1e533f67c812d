#!/bin/bash
# Build step (run by pom.xml): unpacks each AAR that Maven copied, puts its classes.jar on the
# class path and generates R with Debian's aapt from src/main/res plus the AARs' res folders.
set -e
mkdir -p "$CLASSES" "$R_DIR"
libs=() pkgs=""
for aar in "$AAR_DIR"/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$CLASSES"
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) reads ids only in the <item type="id"> form and lacks API 31's lStar.
    find "$d/res" -path "*/values*/*.xml" -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"/d' {} +
    libs+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R_DIR" -F "$OUT/resources.ap_" \
  --extra-packages "${pkgs#:}"
