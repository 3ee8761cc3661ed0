#!/bin/sh -e
# AARs in target/dependency: classes -> target/classes; res -> target/app.apk + library R classes
cd target
for a in dependency/*.aar; do unzip -qo $a -d ${a%.aar}; done
for j in dependency/*/classes.jar; do unzip -qo $j -d classes; done
sed -i 's/<id /<item type="id" /' dependency/*/res/values/*.xml  # aapt v1 has no <id>
mkdir -p r
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
 -S ../src/main/res $(printf ' -S %s' dependency/*/res) -F app.apk -mJ r \
 --extra-packages $(grep -ho 'package="[^"]*' dependency/*/AndroidManifest.xml | cut -c10- | paste -sd:)
rm r/com/mivinor/mobile/R.java  # the app's R is hand-written
javac -d classes $(find r -name R.java)
