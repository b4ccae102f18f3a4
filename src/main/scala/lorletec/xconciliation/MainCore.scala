/*
 * Runs the core for the source file's format, then combines its result with the file's stages.
 */
package lorletec.xconciliation

object MainCore {
  def apply(sourceFile: SourceFile): Core.Context = {
    val result = sourceFile match {
      case sourceFile: SourceFile.Excel =>
        ExcelCore(sourceFile)
    }

    Core(sourceFile.stages, result)
  }
}
