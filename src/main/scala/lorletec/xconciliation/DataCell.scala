/*
 * Wraps a single datum as a cell and delegates empty checks, add and append to it.
 */
package lorletec.xconciliation

import com.softwaremill.quicklens.*

final case class DataCell(datum: Datum):
  def isEmpty: Boolean = datum.isEmpty
  def nonEmpty: Boolean = !isEmpty

  def add(value: Datum): DataCell = this.modify(_.datum).using(_.add(value))

  def append(value: Seq[Datum]): DataCell =
    this.modify(_.datum).using(_.append(value))

  override def toString: String = datum.toString

object DataCell:
  def empty: DataCell = DataCell(Datum.Void)

  /**
   * With one argument the plain constructor wins, so only two or more datums get wrapped in a
   * list.
   */
  def apply(head: Datum, tail: Datum*): DataCell =
    DataCell(Datum.TList(head +: tail))
