#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put every AAR in target/aar.
# 1) puts each AAR's classes.jar (and libs/*.jar) contents into target/classes, so javac, kotlinc and surefire see them;
# 2) compiles app + library resources with Debian's aapt (API-29 framework-res) into target/resources.ap_,
#    R.java for the app and a small R for every library package; 3) generates the kotlinx.android.synthetic stand-in.
# 0) copies src/main/java to target/src-main, the compiled source root, less the files that excluded-sources.txt names.
# Needs: apt-get install -y aapt android-framework-res unzip; python3.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/src-main; mkdir -p target; cp -r src/main/java target/src-main
sed -e 's/#.*//' -e '/^ *$/d' excluded-sources.txt | while read -r f; do rm -rf "target/src-main/$f"; done
T=target; X=$T/aar-x
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/generated-sources/r" "$T/classes"
S=(); P=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$T/classes" 2>/dev/null
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk is API 29: drop library resources qualified for API 30+ (they name android attrs/colors aapt can't see)
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    # AARs are built for aapt2; rewrite the aapt2-only forms that aapt v1 rejects: <id/> tags, a format on an
    # android: attr, % in <dimen>, android:lStar (API 31) and, in material >= 1.7, <macro> (aar-res-fix.py)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's# android:lStar="[^"]*"##g' {} +
    if grep -rqs "<macro" "$d"/res/values*; then python3 aar-res-fix.py "$d/res"; fi
    # aapt2 accepts forward references to ids (@id/x before @+id/x); aapt v1 wants @+id
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Library code reads its own <lib>.R$<type>.<name> fields. Instead of --extra-packages (a full 2 MB R.java per
# library), each library R gets empty subclasses of the app's R classes: the JVM resolves the static fields
# through the superclass, and the ids are the very ones in resources.ap_.
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
APP_R=$T/generated-sources/r/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$APP_R"
TYPES=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$T/generated-sources/r/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$T/generated-sources/r/${p//.//}/R.java"
done
rm -rf "$T/aar"  # consumed; copy-dependencies refills it next build, so changed versions leave nothing stale
# stand-in for kotlinx.android.synthetic (see synthetic-views.py)
python3 synthetic-views.py src/main/res "$APP" "$T/generated-sources/r"
# javac sees android-all less the hidden methods that app classes declare again (see HiddenApiStrip.java);
# the pom removes these class files again after compiling
java -cp "$T/tools/asm.jar" HiddenApiStrip.java "$T/tools/android-all.jar" "$T/classes" \
  android/content/Context#getUser android/content/ContextWrapper#getUser
