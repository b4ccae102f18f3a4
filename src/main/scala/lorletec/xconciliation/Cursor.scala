/*
 * Holds an immutable cursor over a sequence of source data frames. It reads one cell at a row and
 * column position, builds output in a target frame, and carries a compute expression and
 * accumulated logs. Every modifier uses quicklens to return a changed copy, so callers must keep
 * the returned cursor.
 */
package lorletec.xconciliation

import com.softwaremill.quicklens.*

final case class Cursor(
    index: Int,
    rowIndex: Int,
    columnPosition: Reference,
    dataSource: Seq[DataFrame],
    dataTarget: DataFrame,
    compute: Expr,
    logs: Seq[Log]
):
  /**
   * Computed once when the cursor is built; it counts source frames, not rows or cells.
   */
  private val internalSize = dataSource.size

  /**
   * Row index selects a source frame, so it must lie in 0 until size or the sequence lookup
   * throws.
   */
  def apply(): Option[DataCell] =
    dataSource(rowIndex).store.get(columnPosition)

  def addLog(head: Log, tail: Log*) =
    this.modify(_.logs).using(_ ++ (head +: tail))

  def cleanContainer = this.modify(_.dataTarget).setTo(DataFrame.empty)

  /**
   * Only the read position is rewound; index, target, compute and logs are kept.
   */
  def reset =
    this
      .modify(_.rowIndex)
      .setTo(0)
      .modify(_.columnPosition)
      .setTo(Reference.fromInt(0))

  def withIndex(value: Int) =
    this.modify(_.index).setTo(value)

  /**
   * Checks the target frame, not the sources, so a fresh cursor is empty.
   */
  def isEmpty = this.dataTarget.store.isEmpty

  def size = this.internalSize

  def withColumn(value: Reference) =
    this.modify(_.columnPosition).setTo(value)

  def withRowIndex(value: Int) =
    this.modify(_.rowIndex).setTo(value)

  def mapDataTarget(func: DataFrame => DataFrame) =
    this.modify(_.dataTarget).using(func)

  def storeData(id: String, values: Seq[Datum], force: Boolean = false) =
    this.mapDataTarget(_.replace(Reference.fromStr(id), values, force))

  def withCompute(expr: Expr) =
    this.modify(_.compute).setTo(expr)

  def mapCompute(func: Expr => Expr) =
    this.modify(_.compute).using(func)

  override def toString = this.dataTarget.toString

object Cursor:
  def empty(index: Int, items: Seq[DataFrame]) =
    Cursor(
      index = index,
      rowIndex = 0,
      columnPosition = Reference.fromInt(0),
      dataSource = items,
      dataTarget = DataFrame.empty,
      compute = Expr.fromDatum(Datum.Void),
      logs = Nil
    )
