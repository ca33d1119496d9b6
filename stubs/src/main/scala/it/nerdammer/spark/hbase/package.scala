// Stands in for the implicit conversions of it.nerdammer's spark-hbase-connector (served for Scala 2.10 only):
// import it.nerdammer.spark.hbase._ gives sc.hbaseTable, rdd.toHBaseTable and a table reader used as an RDD.
package it.nerdammer.spark

import it.nerdammer.spark.hbase.conversion.FieldReader
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.language.implicitConversions
import scala.reflect.ClassTag

package object hbase {
  implicit def toHBaseSparkContext(sc: SparkContext): HBaseSparkContextFunctions = new HBaseSparkContextFunctions(sc)

  implicit def toHBaseRDDFunctions[R](rdd: RDD[R]): HBaseRDDFunctions[R] = new HBaseRDDFunctions[R](rdd)

  implicit def toHBaseRDD[R: ClassTag](builder: HBaseReaderBuilder[R])(implicit reader: FieldReader[R]): RDD[R] =
    builder.toRDD
}
