/*
 * Covers the built-in extraction patterns, a pattern registered by the user under a name, and
 * lookup of a built-in pattern by its string name in a class loader of its own. That loader
 * reloads the classes, so state set up by the other tests in this JVM does not apply there.
 */
package lorletec.xconciliation

import lorletec.xconciliation.Workbooks.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Path
import java.time.LocalDate

/** Run by PatternTest in a class loader of its own: names a built-in pattern only by its string. */
object PatternByName:
  /**
   * With a one-row book there is one cursor, so the joined text is that cursor's printed form.
   */
  def extract(path: String): String =
    source.excel(path, stage.project(declare("n")(gotoCol(0), pattern("numberUs")))).run.mkString(" ")

class PatternTest:
  @Test def extractsWithBuiltInAndUsersOwnPatterns(@TempDir dir: Path): Unit =
    // Registers the pattern under "shout" before the pipeline refers to it by that name.
    Pattern("shout") { value => Seq(Datum.TString(value.toUpperCase + "!")) }
    val path = write(dir.resolve("book.xlsx"), Seq("1,234.50", "hola"))
    val cursors = source.excel(
      path,
      stage.project(declare("n")(gotoCol(0), pattern(Patterns.numberUs)), declare("s")(gotoCol(1), pattern("shout")))
    ).run
    assertEquals(Seq(Map("n" -> "1234.5", "s" -> "HOLA!")), cursors.map(values))

  @Test def builtInPatternRules(): Unit =
    assertEquals(Seq(Datum.TNumber(12), Datum.TNumber(345)), Patterns.onlyNumber("a12b345"))
    assertEquals(Seq(Datum.TString("12"), Datum.TString("345")), Patterns.onlyNumberKey("a12b345"))
    assertEquals(Seq(Datum.TString("x y")), Patterns.text("  x y "))
    // numberUs reads a comma as a thousands separator and a dot as the decimal point. "12,34" and
    // "1.220,00" fit neither, so they yield nothing.
    assertEquals(
      Seq(Seq(Datum.TNumber(-66)), Seq(Datum.TNumber(1220)), Nil, Nil),
      Seq("-66.00", " 1,220 ", "12,34", "1.220,00").map(Patterns.numberUs(_))
    )
    // The impossible date 45/13/23 is dropped, so only the valid date is kept.
    val dates = Patterns.date_DDMMYY("del 05/11/23 al 45/13/23").collect { case Datum.TDate(value) => value.toLocalDate }
    assertEquals(Seq(LocalDate.of(2023, 11, 5)), dates)

  @Test def patternNamedByItsStringInAFreshJvmState(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xlsx"), Seq("1,234.50"))
    val classPath = System.getProperty("java.class.path").split(File.pathSeparator).map(File(_).toURI.toURL)
    // The platform loader is the parent, so these classes are loaded afresh instead of being
    // delegated to the loader that ran the other tests.
    val loader = URLClassLoader(classPath, ClassLoader.getPlatformClassLoader)
    try
      // Dropping the "$" from the object's class name gives the class that carries the static
      // forwarder for extract, so it can be invoked with a null receiver.
      val extract = loader.loadClass(classOf[PatternByName.type].getName.stripSuffix("$")).getMethod("extract", classOf[String])
      assertEquals("DataFrame(Map(n -> 1234.5))", extract.invoke(null, path))
    finally loader.close()
