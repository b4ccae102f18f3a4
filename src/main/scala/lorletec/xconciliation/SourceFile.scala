/*
 * A source file is an input plus its stages; run processes it and returns the resulting cursors.
 */
package lorletec.xconciliation

sealed trait SourceFile {
  def stages: Seq[Stage]
}

object SourceFile {
  final case class Excel(filePath: String, stages: Seq[Stage])
      extends SourceFile

  implicit class Predef(sourceFile: SourceFile) {
    def run: Seq[Cursor] = MainCore(sourceFile).cursor
  }
}
