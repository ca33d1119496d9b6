# Sourced by bin/spark-job and bin/spark-sql: the settings and classpath of a local Spark run.
# HORSE_HIVE_DIR (default run/hive) holds the Derby metastore and, under user/, the warehouse (/user/... paths);
# HORSE_TARGET (default target) is the Maven build folder; SPARK_MASTER (default local[*]) the master.
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
HIVE_DIR="${HORSE_HIVE_DIR:-$ROOT/run/hive}"
TARGET="${HORSE_TARGET:-target}"
mkdir -p "$HIVE_DIR/conf" /data && ln -sfn "$ROOT/conf/config" /data/config
sed "s#\${horse.hive.dir}#$HIVE_DIR#g" "$ROOT/conf/hadoop/core-site.xml" > "$HIVE_DIR/conf/core-site.xml"
export SPARK_LOCAL_IP=127.0.0.1
JAVA_OPTS=($(sed -n 's:.*<spark.java17.opens>\(.*\)</spark.java17.opens>.*:\1:p' "$ROOT/pom.xml")
  "-Dspark.master=${SPARK_MASTER:-local[*]}" -Dspark.ui.enabled=false -Dspark.sql.warehouse.dir=/user/hive/warehouse
  "-Dspark.hadoop.javax.jdo.option.ConnectionURL=jdbc:derby:;databaseName=$HIVE_DIR/metastore_db;create=true"
  "-Dderby.system.home=$HIVE_DIR"
  "-Dspark.hadoop.hbase.zookeeper.quorum=$(sed -n 's/^hbase.zookeeper.quorum=//p' "$ROOT/conf/config/hbase.properties")")

# build_classpath MODULE FILE [mvn args]: MODULE's dependencies (dependency:build-classpath) kept in FILE, made again
# when a pom changes or MODULE's classes are missing. The project's own modules come from the local Maven repository:
# when MODULE's classes are missing or they are not installed (as after mvn verify), it installs MODULE and what it
# depends on first. A failed build leaves no FILE and stops the script.
build_classpath() {
  local module="$1" file="$2"; shift 2
  local classes="$ROOT/$module/$TARGET/classes"
  [ -d "$classes" ] && [ -s "$file" ] && [ -z "$(find "$ROOT" -maxdepth 2 -name pom.xml -newer "$file")" ] && return
  local mvn=(mvn -q -B -f "$ROOT/pom.xml" -Dhorse.target="$TARGET" -pl "$module")
  local cp=(dependency:build-classpath -Dmdep.outputFile="$file" "$@")
  { [ -d "$classes" ] && "${mvn[@]}" "${cp[@]}" >/dev/null 2>&1; } ||
    { "${mvn[@]}" -am install -DskipTests >&2 && "${mvn[@]}" "${cp[@]}" >&2; } || { rm -f "$file"; exit 1; }
}

# classpath FILE [mvn args]: the settings, 001_spark's classes and its runtime dependencies (kept in FILE).
classpath() {
  local file="$HIVE_DIR/$1"; shift
  build_classpath 001_spark "$file" -DincludeScope=runtime "$@"
  echo "$HIVE_DIR/conf:$ROOT/001_spark/$TARGET/classes:$(cat "$file")"
}
