/*
 * Models a loosely typed value as a small sealed tree of scalars (numbers, strings, booleans,
 * dates), a Void placeholder and lists of further values. Implicit conversions in the companion
 * let plain Scala values stand where a Datum is expected. The methods add, append and flatten
 * build lists while treating Void as nothing. The method isLess orders only values of the same
 * kind.
 */
package lorletec.xconciliation

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

sealed trait Datum {

  def nonEmpty: Boolean = !isEmpty

  /**
   * A list holding only Void entries still counts as non-empty; only an empty list and Void itself
   * are empty.
   */
  def isEmpty: Boolean =
    this match {
      case Datum.TList(items) => items.isEmpty
      case Datum.Void         => true
      case _                  => false
    }

  def asList: Seq[Datum] =
    this match {
      case Datum.TList(items) => items
      case Datum.Void         => Nil
      case datum              => List(datum)
    }

  def flatten: Datum = {
    // Recursively expands nested lists and drops Void entries
    def internal(datum: Datum): Seq[Datum] =
      datum match {
        case Datum.TList(items) => items.flatMap(internal)
        case Datum.Void         => Nil
        case other              => List(other)
      }

    this match {
      case Datum.TList(items) =>
        items match {
          // A one-element list collapses to that element as is, without recursing, so
          // TList(Seq(TList(Seq(1, 2)))) yields the inner list unchanged and TList(Seq(Void))
          // yields Void.
          case head +: Nil => head
          case _           => Datum.TList(items.flatMap(internal))
        }

      case o => o
    }
  }

  /**
   * Values of different kinds are never less in either direction, and lists and Void are never
   * less than anything; booleans order false before true.
   */
  def isLess(other: Datum): Boolean =
    this match {
      case Datum.Void => false

      case Datum.TNumber(value1) =>
        other match {
          case Datum.TNumber(value2) => value1 < value2
          case _                     => false
        }

      case Datum.TString(value1) =>
        other match {
          case Datum.TString(value2) => value1 < value2
          case _                     => false
        }

      case Datum.TBoolean(value1) =>
        other match {
          case Datum.TBoolean(value2) => value1 < value2
          case _                      => false
        }

      case Datum.TDate(value1) =>
        other match {
          case Datum.TDate(value2) => value1.compareTo(value2) < 0
          case _                   => false
        }

      case _ => false
    }

  /**
   * Unlike append, nothing is flattened here, so adding a list to a list nests it as a single
   * item.
   */
  def add(datum: Datum): Datum =
    this match {
      case Datum.TList(items) => Datum.TList(items :+ datum)
      case Datum.Void         => datum
      case d                  => Datum.TList(List(d, datum))
    }

  /**
   * The result is always flattened, so Void.append(Seq(1)) builds TList(Seq(1)) and then collapses
   * it to TNumber(1.0).
   */
  def append(datum: Seq[Datum]): Datum =
    this match {
      case Datum.TList(items) => Datum.TList(items ++ datum).flatten
      case Datum.Void         => Datum.TList(datum).flatten
      case d                  => Datum.TList(List(d) ++ datum).flatten
    }
}

object Datum {
  /**
   * Every numeric conversion stores a Double, so fromInt(3) prints as 3.0 and Long values beyond
   * 2^53 lose precision.
   */
  implicit def fromInt(value: Int): Datum =
    TNumber(value)

  implicit def fromDouble(value: Double): Datum =
    TNumber(value)

  implicit def fromLong(value: Long): Datum =
    TNumber(value)

  implicit def fromString(value: String): Datum =
    TString(value)

  implicit def fromBoolean(value: Boolean): Datum =
    TBoolean(value)

  implicit def fromDate(value: ZonedDateTime): Datum =
    TDate(value)

  case object Void                                     extends Datum {
    override def toString: String = ""
  }
  final case class TNumber(value: Double)              extends Datum {
    override def toString: String = value.toString
  }
  final case class TString(value: String)              extends Datum {
    override def toString: String = value
  }
  final case class TBoolean(value: Boolean)            extends Datum {
    override def toString: String = value.toString
  }
  final case class TDate(value: ZonedDateTime)         extends Datum {
    /**
     * Only day, month and a two-digit year are printed; the time and zone are dropped.
     */
    override def toString: String = value.format(DateTimeFormatter.ofPattern("dd/MM/yy"))
  }
  final case class TList(items: Seq[Datum])            extends Datum {
    /**
     * Items are joined with no separator, so a list of "a" and Void renders as "a".
     */
    override def toString: String = items.map(_.toString).mkString
  }
}
