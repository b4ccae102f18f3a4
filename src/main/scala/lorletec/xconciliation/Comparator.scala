/*
 * Models comparisons as a sealed tree: leaves hold a literal Datum or a Reference, and inner nodes
 * negate one subtree or compare two.
 */
package lorletec.xconciliation

sealed trait Comparator

object Comparator {
  final case class Literal(datum: Datum) extends Comparator
  final case class LinkedTo(reference: Reference) extends Comparator
  final case class Not(inner: Comparator) extends Comparator
  final case class Eq(left: Comparator, right: Comparator) extends Comparator
  final case class GreatThan(left: Comparator, right: Comparator) extends Comparator
  final case class LessThan(left: Comparator, right: Comparator) extends Comparator
}
