#!/usr/bin/env bash
# Build step, not a stand-in: compiles the JNI part of sqlite-jdbc 3.15.1 from its sources jar against
# Debian's SQLCipher (libsqlcipher-dev), so that the driver runs real SQLCipher, and takes the classes
# of Robolectric's androidx.test:monitor AAR for the test class path.
# Arguments: the folder that holds the copied jars (and gets the library), the JDK's home.
set -euo pipefail
cd "$1"
jdk=$2
"$jdk/bin/jar" xf sqlite-jdbc-sources.jar org/sqlite/core/NativeDB.c org/sqlite/core/NativeDB.java
"$jdk/bin/javac" -h . -cp sqlite-jdbc.jar -d classes org/sqlite/core/NativeDB.java
mv org_sqlite_core_NativeDB.h NativeDB.h
gcc -shared -fPIC -O2 -I. -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/sqlcipher \
  org/sqlite/core/NativeDB.c -o libsqlcipherjdbc.so -lsqlcipher
"$jdk/bin/jar" xf monitor.aar classes.jar
mv classes.jar monitor-classes.jar
