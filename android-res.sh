#!/usr/bin/env bash
# The Android steps Maven cannot do by itself; run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR dependency into $T/aar.
#  1. unpack each AAR; its classes.jar (and libs/*.jar) go into target/classes, so they are on
#     kotlinc's and surefire's class paths;
#  2. link the app's and all AARs' resources + assets with aapt (v1, Debian) into target/resources.ap_,
#     generating R.java for the app and, with the same ids, for every AAR's package; compile them;
#  3. write com/android/tools/test_config.properties so Robolectric loads that resource apk.
# Needs: apt-get install aapt android-framework-res   (unzip optional; falls back to the JDK's jar)
#        and node/npm for xterm.js (step 0: npm ci, copied into src/main/assets/xterm)
set -euo pipefail; export LC_ALL=C
T=$1 PKG=$2 ANDROID_ALL=$3 SRC=$(pwd)/src/main
FW=/usr/share/android-framework-res/framework-res.apk        # API 29 framework resources
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-res.sh: run 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }
JBIN=${JAVA_HOME:+$JAVA_HOME/bin/}
# xterm.js for assets/terminal.html: from npm (package.json, pinned by package-lock.json), not committed
[ -d node_modules/@xterm/xterm ] && [ -d node_modules/@xterm/addon-fit ] || npm ci --no-audit --no-fund
mkdir -p "$SRC/assets/xterm"
cp node_modules/@xterm/xterm/lib/xterm.js node_modules/@xterm/xterm/css/xterm.css \
   node_modules/@xterm/addon-fit/lib/addon-fit.js "$SRC/assets/xterm/"

W=$T/android; rm -rf "$W"; mkdir -p "$W/ext/res/values" "$W/gen" "$T/classes" "$T/test-classes/com/android/tools"
unz() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${JBIN}jar" xf "$1"); fi; }

RES=() PKGS=()
for aar in "$T"/aar/*.aar; do
  d=$W/aar/$(basename "$aar" .aar); unz "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$T/classes"; done
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 predates the <id name="x"/> short form that AGP/aapt2 write into AARs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    RES+=(-S "$d/res")
  fi
done

# Framework resources newer than API 29 (android:lStar, @android:color/system_neutral1_1000, ...) are
# unknown to framework-res.apk. Declare them, with their real ids taken from android-all's android.R
# classes, in a tiny extra 'android' package (aapt -x) that aapt loads beside framework-res.apk.
"${JBIN}javap" -cp "$ANDROID_ALL" -constants 'android.R$attr' 'android.R$id' 'android.R$string' 'android.R$dimen' \
    'android.R$color' 'android.R$drawable' 'android.R$integer' 'android.R$bool' \
  | awk '/class android\.R\$/ { t = $0; sub(/.*android\.R\$/, "", t); sub(/[^a-z].*/, "", t) }
         / int [A-Za-z0-9_]+ = [0-9]+;/ { v = $NF; sub(";", "", v); print t "/" $(NF-2), v }' | sort > "$W/fw-35"
aapt dump resources "$FW" | sed -n 's#.*spec resource 0x[0-9a-f]* android:\([a-z]*/[A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$W/fw-29"
{ echo '<resources>'
  join -v1 "$W/fw-35" "$W/fw-29" | while read -r tn id; do
    t=${tn%%/*} n=${tn#*/}
    case $t in
      attr) echo "<attr name=\"$n\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>" ;;
      id) echo "<item type=\"id\" name=\"$n\"/>" ;;
      string) echo "<string name=\"$n\"/>" ;;
      dimen) echo "<dimen name=\"$n\">0dp</dimen>" ;;
      color|drawable) echo "<$t name=\"$n\">#00000000</$t>" ;;
      integer) echo "<integer name=\"$n\">0</integer>" ;;
      bool) echo "<bool name=\"$n\">false</bool>" ;;
    esac
    printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$id"
  done
  echo '</resources>'; } > "$W/ext/res/values/public.xml"
echo '<manifest package="android"/>' > "$W/ext/AndroidManifest.xml"
aapt package -f -x -M "$W/ext/AndroidManifest.xml" -S "$W/ext/res" -F "$W/android-ext.apk"

OPT=(); [ -d "$SRC/res" ] && OPT+=(-S "$SRC/res"); [ -d "$SRC/assets" ] && OPT+=(-A "$SRC/assets")
aapt package -f -m --auto-add-overlay -M "$SRC/AndroidManifest.xml" "${OPT[@]}" "${RES[@]}" \
  -I "$FW" -I "$W/android-ext.apk" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$W/gen" -F "$T/resources.ap_" 2> >(grep -v 'ResourceType W' >&2)
"${JBIN}javac" --release 17 -nowarn -d "$T/classes" $(find "$W/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: ${#PKGS[@]} AARs, $(find "$W/gen" -name R.java | wc -l) R classes, $T/resources.ap_"
