#!/usr/bin/env bash
# Called by the build (maven-antrun, phase generate-sources). Input: target/aar/{main,test}.txt, the AAR
# files Maven resolved (one path a line). Does, skipping whatever is already up to date:
#  1. unpacks each AAR into target/aar/{main,test}/<group/artifact/version>/ (classes.jar, libs/, res/, R.txt,
#     AndroidManifest.xml) and merges its classes into $CLASSES (test-only AARs: $TEST_CLASSES);
#  2. one aapt run over src/main/res + every AAR's res/ gives, with one consistent set of ids:
#       target/generated-sources/r/**/R.java  our R ($PACKAGE) + the R of every AAR that has resources
#       target/android/resources.ap_          the resource APK Robolectric loads (binary resources mode)
#  3. writes $TEST_CLASSES/com/android/tools/test_config.properties, which tells Robolectric where they are.
# Env: AAPT FRAMEWORK_RES PACKAGE EXTRA_PACKAGES BASEDIR TARGET CLASSES TEST_CLASSES REPO (local repository).  Needs: unzip, aapt (Debian packages).
set -euo pipefail
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
gen="$TARGET/generated-sources/r"; apk="$TARGET/android/resources.ap_"
mkdir -p "$gen" "$TARGET/android" "$CLASSES" "$TEST_CLASSES/com/android/tools"
# the manifest of the resource APK: the library's own, plus the <application> entries of src/test's
# (the activities that tests and the example host start)
manifest="$TARGET/android/AndroidManifest.xml"
awk 'FNR == NR { if (/^ *<application/) { a = 1; next } if (/^ *<\/application>/) a = 0; if (a) body = body $0 "\n"; next }
     /^ *<\/application>/ { printf "%s", body } { print }' "$BASEDIR/src/test/AndroidManifest.xml" "$BASEDIR/src/main/AndroidManifest.xml" \
  | sed "s/\${applicationId}/$PACKAGE/g" > "$manifest.tmp"
cmp -s "$manifest.tmp" "$manifest" && rm "$manifest.tmp" || mv "$manifest.tmp" "$manifest"

# attributes of the framework we compile against (Debian's is Android 10 / API 29)
fw_attrs="$TARGET/android/framework-attrs.txt"
[ -s "$fw_attrs" ] || "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' | sort -u > "$fw_attrs"

unpacked=0; aar_dirs=()
for scope in main test; do
  [ "$scope" = main ] && dest="$CLASSES" || dest="$TEST_CLASSES"
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    rel=${aar#"$REPO"/}; dir="$TARGET/aar/$scope/${rel%/*}"       # .../group/artifact/version
    aar_dirs+=("$dir")
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -qqo "$aar" -d "$dir" -x 'jni/*' 'assets/*' lint.jar 'proguard*.txt' 2>/dev/null || [ $? -eq 11 ]
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do               # exit 11 = an -x pattern matched nothing
        [ ! -f "$j" ] || unzip -qqo "$j" -d "$dest" -x META-INF/MANIFEST.MF 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || [ $? -eq 11 ]
      done
      # aapt2-only syntax that Debian's aapt (v1) rejects: <id name="x"/> -> <item name="x" type="id"/>
      [ ! -d "$dir/res" ] || find "$dir/res" -path '*/values*/*.xml' -exec \
          sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      # a declare-styleable naming a framework attribute newer than API 29 (androidx.core: android:lStar)
      # becomes a local attribute; its R.styleable index field is renamed back after aapt (see below)
      [ ! -d "$dir/res" ] || for x in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$dir/res" | sed 's/.*android://; s/"//' | sort -u); do
        grep -qx "$x" "$fw_attrs" || grep -rl "name=\"android:$x\"" "$dir/res" | xargs sed -i \
          "s#<attr name=\"android:$x\"#<attr name=\"compat_android_$x\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"#g"
      done
      touch "$dir/.unpacked"; unpacked=$((unpacked + 1))
    fi
  done < "$TARGET/aar/$scope.txt"
done
echo "android-prep: ${#aar_dirs[@]} AARs ($unpacked unpacked now)"

res_args=(); pkgs=()
[ -d "$BASEDIR/src/main/res" ] && res_args+=(-S "$BASEDIR/src/main/res")   # first -S wins on clashes
for a in "${aar_dirs[@]}"; do
  [ -d "$a/res" ] && res_args+=(-S "$a/res")
  if [ -s "$a/R.txt" ]; then                       # the AAR's code refers to <its package>.R
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PACKAGE" ] && pkgs+=("$p")
  fi
done
[ -z "${EXTRA_PACKAGES:-}" ] || pkgs+=(${EXTRA_PACKAGES//:/ })           # our other R packages
extra=$(printf '%s\n' "${pkgs[@]}" | LC_ALL=C sort -u | paste -sd: -)

if [ -f "$apk" ] && [ "$unpacked" = 0 ] && [ -z "$(find "$BASEDIR/src/main/res" "$manifest" -newer "$apk" -print -quit 2>/dev/null)" ]; then
  echo "android-prep: resources up to date"
else
  rm -rf "$gen" && mkdir -p "$gen"
  "$AAPT" package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$FRAMEWORK_RES" \
      "${res_args[@]}" ${extra:+--extra-packages "$extra"} -J "$gen" -F "$apk.tmp"
  mv "$apk.tmp" "$apk"
  find "$gen" -name R.java -exec sed -i -E 's/_compat_android_([A-Za-z0-9_]+) =/_android_\1 =/' {} +
  echo "android-prep: R for $PACKAGE + $(echo "$extra" | tr ':' '\n' | grep -c .) AAR packages; $apk"
fi

cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$PACKAGE
EOF
