#!/bin/bash
# Compiles src/main/res with the resources of every unpacked AAR into target/resources.ap_ (assets included)
# and generates R for the app, the bundled payment library and each AAR package; puts the AAR classes
# on the output directory.
set -e
t=target; rm -rf $t/flat $t/generated-sources/r; mkdir -p $t/flat $t/generated-sources/r $t/classes
pkgs=:com.lorlavan.tpvvinapplibrary; links=
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); d=$t/aar/$n/
  rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$n.aar)
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo ../aar/$n/classes.jar -x 'META-INF/*')
  [ -d $d/res ] || continue
  aapt2 compile --dir $d/res -o $t/flat/$n.zip
  links="$links -R $t/flat/$n.zip"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $t/generated-sources/r --auto-add-overlay -A src/main/assets \
  --extra-packages ${pkgs#:} $links $t/flat/app.zip
