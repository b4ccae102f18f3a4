/*
 * Holds an immutable map from Reference to DataCell, and every update returns a new DataFrame
 * while leaving the receiver unchanged. Cells are always built by appending Datum values, either
 * to DataCell.empty or to the cell already stored.
 */
package lorletec.xconciliation

import com.softwaremill.quicklens._

final case class DataFrame(store: Map[Reference, DataCell]) {
  def get        (reference: Reference):Option[DataCell]    = store.get(reference)
  def remove     (reference: Reference):DataFrame           = new DataFrame(store - reference)
  def replace    (id:Reference, values:Seq[Datum]):DataFrame= replace(id,values,force=false)
  /**
   * With force set, an empty values list still overwrites any existing cell for id.
   */
  def replace    (id:Reference, values:Seq[Datum], force:Boolean):DataFrame = {
    if (values.isEmpty && !force) {
      this
    } else {
      new DataFrame(store + ( id -> DataCell.empty.append(values) ))
    }
  }
  /**
   * Empty values return this frame unchanged.
   */
  def append     (id:Reference, values:Seq[Datum]):DataFrame = {
    if (values.isEmpty) {
      this
    } else {
      store.get(id) match {
        case Some(value) => new DataFrame(store + ( id -> value.append(values)))
        case None        => new DataFrame(store + ( id -> DataCell.empty.append(values)))
      }
    }
  }

  def isEmpty:Boolean                                       = store.isEmpty
  def add(id:Reference, value:Datum):DataFrame               = this.append(id,List(value))
  /**
   * On a shared reference the cell from rowContainer replaces this frame's cell, because Map ++
   * keeps right-hand values, so the two cells are not merged.
   */
  def join(rowContainer:DataFrame):DataFrame = this.modify(_.store).using {xs => xs ++ rowContainer.store}
}
object DataFrame {
  def empty:DataFrame = new DataFrame(Map.empty)
}
