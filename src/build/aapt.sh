#!/usr/bin/env bash
# Compiles the app's res/ plus every unpacked AAR's res/ with Debian's aapt (1) into
# target/resources.ap_, and generates the libraries' R classes into target/generated-sources/aapt.
# The app's own R.java is the committed one: a public.xml made from it pins its ids.
# usage: aapt.sh <framework-res.apk> <app package>
set -euo pipefail
FW=$1; PKG=$2
T=target; AARS=$T/aars
PKG_DIR=${PKG//.//}
RJAVA=src/main/java/$PKG_DIR/R.java
GEN=$T/generated-sources/aapt
rm -rf $T/app-res "$GEN" $T/aapt-app-r "$AARS"
# unpack each AAR (copied to target/aar-files by maven-dependency-plugin) into target/aars/<name>
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"; unzip -q -o "$f" -d "$AARS/$n"
done
# AAR res/ is written for aapt2; rewrite the two forms aapt 1 rejects:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <attr format="f" name="android:x"/>     -> <attr name="android:x"/>  (no re-typing framework attrs)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
mkdir -p "$GEN" $T/aapt-app-r
cp -r src/main/res $T/app-res
mkdir -p $T/app-res/values
rm -f $T/pinned.txt
# aapt 1 knows no res/navigation/ type: move each graph to res/xml/nav__<name>.xml and declare
# <item type="navigation" name="<name>">@xml/nav__<name></item>, so R.navigation.<name> and
# @navigation/<name> exist and Resources.getXml() follows the reference to the file.
if [ -d $T/app-res/navigation ]; then
  mkdir -p $T/app-res/xml
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for f in $T/app-res/navigation/*.xml; do
      n=$(basename "$f" .xml); mv "$f" $T/app-res/xml/nav__$n.xml
      echo "  <item type=\"navigation\" name=\"$n\">@xml/nav__$n</item>"
    done
    echo '</resources>'; } > $T/app-res/values/navigation_refs.xml
  rmdir $T/app-res/navigation
fi

# public.xml from the committed R.java: one <public> per field whose resource the project has
# (every id is defined here); a style's field name maps back to the resource name with dots found
# in res/values*/*.xml. The pinned fields are listed in target/pinned.txt for the check below.
styles=$(cat src/main/res/values*/*.xml | grep -o '<style[^>]*name="[^"]*"' | sed 's/.*name="//;s/"$//' | sort -u)
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '/public static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
       match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { f = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", f)
                                                         split(f, kv, "="); print type, kv[1], kv[2] }' "$RJAVA" |
  while read -r type name id; do
    [ "$type" = styleable ] && continue
    if [ "$type" = style ]; then
      for s in $styles; do [ "${s//./_}" = "$name" ] && name=$s && break; done
    fi
    case $type in
      id) ;;
      string|color|dimen|array|style) grep -qs "name=\"$name\"" src/main/res/values*/*.xml || continue ;;
      *) ls src/main/res/$type*/$name.* >/dev/null 2>&1 || continue ;;
    esac
    echo "$type.$(echo "${name//./_}=$id" | tr 'A-Z' 'a-z')" >> $T/pinned.txt
    # ids made by @+id in layouts are not yet defined when aapt reads public.xml: define them here
    [ "$type" = id ] && echo "  <item type=\"id\" name=\"$name\"/>"
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done
  echo '</resources>'
} > $T/app-res/values/public.xml

S_ARGS=(); PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"$//')
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)

set -x
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -I "$FW" -M src/main/AndroidManifest.xml \
  -S $T/app-res "${S_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F $T/resources.ap_
set +x
# keep aapt's app R aside (for checking), compile the committed one instead
mv "$GEN/$PKG_DIR/R.java" $T/aapt-app-r/R.java
# every id in the committed R must be where aapt put it (public.xml should guarantee it)
fields() { awk '/public static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
               match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { f = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", f)
                                                                   print t "." tolower(f) }' "$1" | sort; }
missing=$(comm -23 <(sort $T/pinned.txt) <(fields $T/aapt-app-r/R.java))
if [ -n "$missing" ]; then echo "committed R.java disagrees with aapt:"; echo "$missing"; exit 1; fi
echo "aapt: committed R.java ids confirmed for the $(wc -l < $T/pinned.txt) resources the project has"
