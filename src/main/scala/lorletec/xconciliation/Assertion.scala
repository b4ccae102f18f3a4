/*
 * Holds one assertion as four Expr values plus a severity, which is Hard unless given.
 */
package lorletec.xconciliation

final case class Assertion(description: Expr
                           , expr: Expr
                           , expected: Expr
                           , current: Expr
                           , severity: Severity = Severity.Hard)
