// Stands in for the field mappers of it.nerdammer's spark-hbase-connector (served for Scala 2.10 only): how a model
// class turns into one HBase row and back. The values are the row key first, then one per column, in order.
package it.nerdammer.spark.hbase.conversion

trait FieldMapper extends Serializable {
  type HBaseData = Iterable[Option[Array[Byte]]]

  /** The qualifiers of the values after the row key, in their order. */
  def columns: Seq[String]
}

trait FieldReader[T] extends FieldMapper {
  /** The row key, then the cell of each column (None where the row has none). */
  def map(data: HBaseData): T
}

trait FieldWriter[T] extends FieldMapper {
  /** The row key, then the value of each column (None writes no cell). */
  def map(data: T): HBaseData
}
