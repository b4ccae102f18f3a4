/*
 * A Reference wraps either an Int or a String, and implicit conversions let an Int, String or
 * Pattern be passed where a Reference is expected.
 */
package lorletec.xconciliation

sealed trait Reference

object Reference {
  final case class FromInt(value: Int) extends Reference {
    /**
     * Prints the bare number, so FromInt(7) and FromString("7") render identically.
     */
    override def toString() = s"$value"
  }

  final case class FromString(value: String) extends Reference {
    override def toString() = value
  }

  import scala.language.implicitConversions

  implicit def fromInt(value: Int): Reference = FromInt(value)
  implicit def fromStr(value: String): Reference = FromString(value)
  /**
   * Only the pattern's name is kept.
   */
  implicit def fromPattern(pattern: Pattern): Reference = FromString(pattern.name)
}
