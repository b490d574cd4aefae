#!/bin/bash
# Compiles the app's and the AARs' resources with aapt into target/res.apk and R.java, and lays
# the AARs' classes into target/classes so javac and the tests see them.
set -e
cd "$(dirname "$0")"
t=target; mkdir -p $t/classes $t/generated-sources/r
S=(); P=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -q ../$(basename $a) 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -q -o ../aars/$(basename $d)/classes.jar -x 'META-INF/*')
  # aapt reads <id name="x"/> only in the older form <item type="id" name="x"/>
  [ -d $d/res ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $d/res/values/*.xml 2>/dev/null || true
  if [ -d $d/res ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
mkdir -p $t/test-classes
for a in $t/test-aars/*.aar; do unzip -q -o -p $a classes.jar > $t/test.jar && (cd $t/test-classes && unzip -q -o ../test.jar -x 'META-INF/*'); done
extra=$(IFS=:; echo "${P[*]}")
# R$id.java is the one source of the ids: its names and numbers become aapt's id entries and pins
r=$t/res-ids/values; mkdir -p $r
{ echo '<resources>'; sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(0x[0-9a-f]*\);.*/    <item type="id" name="\1"\/>\n    <public type="id" name="\1" id="\2"\/>/p' 'src/main/java/com/solritra/murglar/R$id.java'; echo '</resources>'; } > $r/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/res-ids "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/res.apk --extra-packages "$extra:com.solritra.murglar.common"
