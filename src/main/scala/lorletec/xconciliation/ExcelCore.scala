/*
 * Reads the workbook named by an Excel spec and turns each row of its first sheet into a Cursor.
 * Each Cursor holds one DataFrame keyed by column index. apply owns the file stream and the
 * workbook and closes both, while convert parses every cell.
 */
package lorletec.xconciliation

import org.apache.poi.ss.usermodel.WorkbookFactory
import java.io.File
import java.io.FileInputStream
import scala.jdk.CollectionConverters.*
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.ss.usermodel.Row

object ExcelCore:
  def apply(spec: SourceFile.Excel): Seq[Cursor] =
    val file     = new File(spec.filePath)
    val stream   = new FileInputStream(file)
    // The workbook is read whole into memory, so the stream is closed once it is built, and the
    // workbook once its rows are converted.
    val workbook = try WorkbookFactory.create(stream) finally stream.close()

    // Only the first sheet of known workbook kinds is read
    val rows = (workbook match
      case workbook: HSSFWorkbook   => workbook.getSheetAt(0).iterator().asScala.to(LazyList)
      case workbook: SXSSFWorkbook  => workbook.getSheetAt(0).iterator().asScala.to(LazyList)
      case workbook: XSSFWorkbook   => workbook.getSheetAt(0).iterator().asScala.to(LazyList)
      case _                        => Nil
    ).zipWithIndex

    // toList forces the lazy rows before the finally closes the workbook, because an unforced
    // LazyList would read rows from a closed workbook.
    try convert(rows).toList finally workbook.close()

  private def convert(rows: Seq[(Row, Int)]): Seq[Cursor] =
    rows.map { 
      case (row, index) =>
        val result = row
          .cellIterator()
          .asScala.to(Seq)
          .foldLeft(DataFrame.empty) { 
            case (acc, cell) =>
              import org.apache.poi.ss.usermodel.CellType

              // Formulas, blanks and errors all become an empty string. Numeric cells arrive as
              // doubles, so a cell holding 5 is parsed from "5.0".
              val text = cell.getCellType() match
                case CellType.NUMERIC => cell.getNumericCellValue().toString
                case CellType.STRING  => cell.getStringCellValue()
                case CellType.BOOLEAN => cell.getBooleanCellValue().toString
                case _                => ""

              val datum = Datum.fromString(text.trim())
              // Keys use POI's zero-based column index, and cellIterator skips cells that were
              // never created, so a gap in a row leaves no entry.
              acc.add(Reference.FromInt(cell.getColumnIndex()), datum)
          }

        // The index counts position in the sheet's row iterator, which skips undefined rows, so it
        // can differ from the sheet's own row number.
        Cursor.empty(
          index,
          result :: Nil
        )
    }
