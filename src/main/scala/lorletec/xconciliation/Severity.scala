/*
 * Sealed trait with two case objects, Hard and Soft, so matches on Severity are checked for
 * exhaustiveness.
 */
package lorletec.xconciliation

sealed trait Severity

object Severity {

  case object Hard extends Severity

  case object Soft extends Severity

}
