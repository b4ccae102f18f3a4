package lorletec.xconciliation

import scala.collection.mutable

trait Pattern {
  def name: String
  def apply(value: String): Seq[Datum]
}

object Pattern {
  /**
   * Filled as patterns are built. A repeated name replaces the earlier entry; get initialises
   * Patterns first, so its built-in entries are always there.
   */
  private val store = mutable.Map.empty[String, Pattern]

  def get(name: String): Option[Pattern] = {
    Patterns.text
    store.get(name)
  }

  def apply(_name: String)(func: String => Seq[Datum]): Pattern = {
    new Pattern {
      override def name: String = _name
      override def apply(value: String): Seq[Datum] = func(value)
      // every created pattern registers itself under its name
      store.put(name, this)
    }
  }
}
