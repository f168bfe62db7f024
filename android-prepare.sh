#!/usr/bin/env bash
# Android steps of a plain-Maven build (no Android SDK, no Gradle), run by exec-maven-plugin
# in generate-sources, after maven-dependency-plugin copied the AAR files:
#   1. unpack the AARs; their classes.jar (and libs/*.jar) go into the class output dirs
#   2. rewrite aapt2-only syntax in the AAR resources so that Debian's aapt (v1) reads them
#   3. build a small "android" stub package with the public resources of android-all that
#      Debian's framework-res.apk (API 29) lacks (android:lStar, @android:color/system_*, ...)
#   4. aapt package -> resources.ap_ + R.txt; R.java for the app and for every library
#   5. com/android/tools/test_config.properties for Robolectric (binary resources)
#   6. BuildConfig of the app (the flavor is a build property)
# usage: android-prepare.sh BASEDIR BUILDDIR APP_PACKAGE ANDROID_ALL_JAR FRAMEWORK_RES_APK FLAVOR
set -euo pipefail
base=$1 out=$2 pkg=$3 android_all=$4 fw=$5 flavor=$6
manifest=$base/src/main/AndroidManifest.xml
work=$out/android          # unpacked AARs, stub, R.txt
gen=$out/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$work/aar-test" "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# 1. AARs -------------------------------------------------------------------------------
unpack() {  # $1: folder of .aar files, $2: where to unpack them, $3: class output dir
  local f d j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$3"
    done
  done
  return 0
}
unpack "$out/aar-files/main" "$work/aar" "$out/classes"
unpack "$out/aar-files/test" "$work/aar-test" "$out/test-classes"

# 2. aapt2-only syntax -> aapt v1 -------------------------------------------------------
fix_res() {  # $1: res dir of one unpacked AAR
  local m=$work/macros.sed
  # <macro name="n">v</macro> (material >= 1.8): replace every @macro/n by v, drop the macros
  grep -rh '<macro name=' "$1" --include='*.xml' \
    | sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([^A-Za-z0-9_.]\\)#\2\\1#g|p' > "$m" || true
  find "$1" -name '*.xml' -print0 | xargs -0 -r sed -i -f "$m" \
    -e '/<macro name=/d' \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
    -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' \
    -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g'
}
declare_ids() {  # $1: res dir, $2: res dir to write values/aapt_ids.xml into
  # aapt v1 rejects @id/x before the @+id/x that defines it (forward references)
  mkdir -p "$2/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$1" --include='*.xml' | sed 's|@+id/||' | sort -u \
      | sed 's|.*|  <item type="id" name="&"/>|' || true
    echo '</resources>'; } > "$2/values/aapt_ids.xml"
}
res_args=(-S "$base/src/main/res" -S "$work/app-ids")
declare_ids "$base/src/main/res" "$work/app-ids"
for d in "$work"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then fix_res "$d/res"; declare_ids "$d/res" "$d/res"; res_args+=(-S "$d/res"); fi
done

# 3. stub "android" package: public resources of android-all missing from framework-res ---
stub=$work/android-stub
mkdir -p "$stub/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > "$stub/AndroidManifest.xml"
aapt dump resources "$fw" 2>/dev/null \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' | sort -u > "$work/fw-names.txt"
classes=(); for t in attr bool color dimen drawable id integer string array; do classes+=("android.R\$$t"); done
javap -constants -cp "$android_all" "${classes[@]}" | awk '
  /^public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t) }
  /public static final int [A-Za-z0-9_]+ = [0-9]+;/ { v = $7; sub(/;/, "", v); print t "/" $5, v }' \
  | sort > "$work/sdk-public.txt"
{ echo '<resources>'
  awk 'NR == FNR { have[$1] = 1; next } !($1 in have) {
         split($1, a, "/"); t = a[1]; n = a[2]
         printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, $2
         if (t == "attr") printf "  <attr name=\"%s\"/>\n", n
         else if (t == "color" || t == "drawable") printf "  <%s name=\"%s\">#00000000</%s>\n", t, n, t
         else if (t == "dimen") printf "  <dimen name=\"%s\">0dp</dimen>\n", n
         else if (t == "string") printf "  <string name=\"%s\">%s</string>\n", n, n
         else if (t == "bool") printf "  <bool name=\"%s\">false</bool>\n", n
         else if (t == "integer") printf "  <integer name=\"%s\">0</integer>\n", n
         else if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
         else if (t == "array") printf "  <array name=\"%s\"/>\n", n
       }' "$work/fw-names.txt" "$work/sdk-public.txt"
  echo '</resources>'; } > "$stub/res/values/public.xml"
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

# 4. resources.ap_, R.txt, R.java ------------------------------------------------------
asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
# (aapt warns thousands of times about the two "android" packages: those lines are dropped)
if ! aapt package -f --auto-add-overlay -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
       -I "$fw" -I "$stub.apk" -F "$out/resources.ap_" -J "$work" --output-text-symbols "$work" 2>&1 \
     | { grep -v -e '^ResourceType W' -e 'Package not found for resource #0101' || true; }; then
  echo "android-prepare: aapt failed" >&2; exit 1
fi
rm -f "$work/R.java"   # the app's R.java is written below from R.txt, like the libraries'
write_r() {  # $1: package, $2: symbols to keep, as R.txt lines ("" = everything, for the app)
  local dir=$gen/${1//.//}
  mkdir -p "$dir"
  awk -v pkg="$1" -v filter="$2" '
    BEGIN { if (filter != "") while ((getline l < filter) > 0) { split(l, f, " "); want[f[2] " " f[3]] = 1 } }
    filter == "" || (($2 " " $3) in want) {
      if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
      v = $4; for (i = 5; i <= NF; i++) v = v " " $i
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
    }' "$work/R.txt" > "$dir/R.java"
}
write_r "$pkg" ""
# one R class per library package, with the symbols of that library's R.txt (values of the app)
for d in "$work"/aar/*/; do
  d=${d%/}
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = "$pkg" ] || cat "$d/R.txt" >> "$work/symbols-$p.txt"   # AARs may share a package
  fi
done
for f in "$work"/symbols-*.txt; do
  [ -e "$f" ] || continue
  p=${f##*/symbols-}; write_r "${p%.txt}" "$f"
done

# 5. Robolectric: binary resources of this build ----------------------------------------
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
# 6. BuildConfig --------------------------------------------------------------------------
cat > "$gen/${pkg//.//}/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$pkg";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "$flavor";
}
EOF
echo "android-prepare: $(ls "$work/aar" | wc -l) AARs, $(find "$gen" -name R.java | wc -l) R classes, $out/resources.ap_"
