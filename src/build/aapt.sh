#!/usr/bin/env bash
# generate-sources step, run by exec-maven-plugin from ${project.basedir}.
# Input: target/aar/*.aar (copied there by maven-dependency-plugin:copy-dependencies).
# Output: target/classes/<classes of every aar>, target/generated-sources/r/**/R.java,
#         target/resources.ap_ (binary resources, assets + manifest, loaded by Robolectric).
set -euo pipefail
: "${AAPT:=/usr/bin/aapt}" "${ANDROID_JAR_RES:=/usr/share/android-framework-res/framework-res.apk}" "${JAR:=jar}"
T="${T:-$PWD/target}"
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && "$JAR" xf "$1"); }; fi
res=(-S src/main/res)          # app res first: it wins over library res
pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r"
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"
  x "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" "$T/classes"; fi
  done
  # the support library is there for Glide 3's class checks only: its res would clash with androidx's
  case "$(basename "$d")" in support-*|collections-*|runtime-1.1.1|common-1.1.1|livedata*-1.1.1|viewmodel-1.1.1|*-28.0.0) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 shorthand <id name="x"/> is unknown to aapt v1: "Found tag id where item is expected"
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  # a library whose R.txt is non-empty reads <its package>.R at run time
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$ANDROID_JAR_RES" \
  -J "$T/generated-sources/r" "${extra[@]}" \
  -F "$T/resources.ap_"
