/*
 * Sealed hierarchy of six stage variants, five immutable case classes plus the Print singleton, so
 * matches on Stage are exhaustiveness-checked by the compiler.
 */
package lorletec.xconciliation

sealed trait Stage

object Stage {
  final case class Step(stepper: Stepper)                                          extends Stage
  final case class Filter(expr: Expr)                                              extends Stage
  final case class Eval(expr: Expr)                                                extends Stage
  final case class Join(localKey: String, foreignKey: String, source: SourceFile) extends Stage
  /**
   * Unlike title, subTitle is an Expr, not a fixed string.
   */
  final case class Report(title: String, subTitle: Expr, assertions: Seq[Assertion], scriptPath: String)
      extends Stage
  case object Print extends Stage
}
