#!/usr/bin/env bash
# The Android build steps Maven has no plugin for; pom.xml runs them.
#   resources                     unpack the AARs, run aapt (R.java for the app and its libraries, the
#                                 resource package Robolectric loads), compile R into target/classes
#   compile CLASSPATH KOTLINC_CP  Kotlin (with kotlin-android-extensions) and Java of src/main/java and stubs/
#   test-compile CLASSPATH KOTLINC_CP M2  the tests, and the file that points Robolectric at the app
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
shopt -s nullglob; STUBS=(stubs/*/src)

kotlinc() { # classpath, out dir, sources...
  local cp=$1 out=$2; shift 2
  java -Xmx2500m -cp "$KOTLINC_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 1.8 -Xskip-metadata-version-check -nowarn \
    -Xnullability-annotations=@android.annotation:ignore \
    -Xplugin="$T/kotlin-plugins/kotlin-android-extensions.jar" \
    -P plugin:org.jetbrains.kotlin.android:package=com.jalsatix.doki \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;src/main/res/layout" \
    -cp "$cp" -d "$out" "$@"
}

# true when nothing under the given paths changed since the step last ran (stamp file $1)
unchanged() { local stamp=$1; shift; [ -f "$stamp" ] && [ -z "$(find "$@" -newer "$stamp" -print -quit 2>/dev/null)" ]; }

case "$1" in
resources)
  unchanged "$T/.resources" src/main/res src/main/AndroidManifest.xml "$T/aars" && exit 0
  rm -rf "$T/r" && mkdir -p "$T/aar" "$T/r" "$T/classes"
  res=() packages=()
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aar/$name"
    # unpacked once per AAR (and again after mvn clean)
    [ -f "$dir/.done" ] || { mkdir -p "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$T/classes" || true; }
    done
    # aapt v1 refuses a format on a redeclared android: attribute (an aapt2-only construct)
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<attr format="[a-z|]+" name="android:([A-Za-z]+)"\/>/<attr name="android:\1"\/>/g; s/<attr name="android:([A-Za-z]+)" format="[a-z|]+"\/>/<attr name="android:\1"\/>/g' {} +
    touch "$dir/.done"; }
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # androidx.cardview.R is a source of the app with fixed ids (res/values/public.xml)
      [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
  done
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -J "$T/r" --extra-packages "$extra" -F "$T/resources.ap_"
  javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
  touch "$T/.resources"
  ;;
compile)
  CP=$2 KOTLINC_CP=$3
  unchanged "$T/.compile" src/main stubs "$T/.resources" && exit 0
  # the app's classes of the last build go (R stays): on the class path they would add stale overloads
  [ -d "$T/classes/com/jalsatix/doki" ] && find "$T/classes/com/jalsatix/doki" -name '*.class' ! -name 'R.class' ! -name 'R$*.class' -delete
  kotlinc "$CP" "$T/classes" src/main/java "${STUBS[@]}"
  javac -nowarn -encoding UTF-8 -source 8 -target 8 -cp "$T/classes:$CP" -d "$T/classes" \
    $(find src/main/java "${STUBS[@]}" -name '*.java')
  touch "$T/.compile"
  ;;
test-compile)
  CP=$2 KOTLINC_CP=$3 M2=$4
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalsatix.doki
PROPS
  cp -r src/test/resources/. "$T/test-classes/" 2>/dev/null || true
  rm -rf "$T/test-classes/com/jalsatix"
  [ -d src/test/kotlin ] && kotlinc "$CP" "$T/test-classes" src/test/kotlin
  ;;
esac
