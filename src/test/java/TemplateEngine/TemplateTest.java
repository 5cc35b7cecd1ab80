/*
 * Exercises the TemplateEngine Template class with JUnit 5: each test builds a Template from
 * bytes, a temporary file or another Template, drives it with field, section and reset calls, then
 * compares getContent or a thrown message with exact text. Fields are written as @@name@@, and a
 * section sits between two matching <!-- @@name@@ --> markers. The tests show that a section
 * repeats only through selectSection, setField, appendSection and deselectSection, called in that
 * order.
 */
package TemplateEngine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateTest {
  /**
   * One section r holding a list item with field v, shared by several tests.
   */
  private static final String ROWS = "<ul><!-- @@r@@ --><li>@@v@@</li><!-- @@r@@ --></ul>";

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards, so temporary files from
   * different tests never meet.
   */
  @TempDir
  Path dir;

  /**
   * Writes the text to a new temporary file in dir and returns its path; Files.writeString encodes
   * as UTF-8.
   */
  private Path file(String text) throws Exception {
    return Files.writeString(Files.createTempFile(dir, "t", ".txt"), text);
  }

  /**
   * Parsing fails in the constructor, and the message must match exactly, including its prefix and
   * letter case.
   */
  private static void assertFails(String message, String content) {
    Exception e = assertThrows(Exception.class, () -> new Template(content.getBytes()));
    assertEquals(message, e.getMessage());
  }

  @Test
  void loadsFromBytesAndFileAndFillsFields() throws Exception {
    // The repeated @@a@@ shows that one setField fills every occurrence of the field.
    Template t = new Template("a=@@a@@ b=@@b@@ c=@@c@@ again=@@a@@.".getBytes());
    t.setField("a", "x");
    t.setField("b", 42);
    t.setField("c", 1.5);
    // Setting a field the template lacks is ignored rather than thrown.
    t.setField("unknown", "y");
    assertEquals("a=x b=42 c=1.5 again=x.", t.getContent());

    Template f = new Template(file("Hi @@who@@!\n").toString());
    f.setField("who", "Ann");
    assertEquals("Hi Ann!\n", f.getContent());

    Exception e = assertThrows(Exception.class, () -> new Template(dir.resolve("none").toString()));
    assertTrue(e.getMessage().startsWith("Template(filename): "), e.getMessage());
  }

  @Test
  void loadsNonAsciiText() throws Exception {
    // This passes only if Template decodes with the same charset that String.getBytes() encodes
    // with.
    Template t = new Template("café @@f@@ – ok".getBytes());
    t.setField("f", "é");
    assertEquals("café é – ok", t.getContent());
  }

  @Test
  void rejectsBadSectionSyntax() {
    // An opening section marker with no closing one.
    assertFails("Template::construct: Bad syntax: Missing section end tag", "a<!-- @@s@@ -->b");
    // The same section name used twice at one level.
    assertFails("Template::construct: Bad syntax: Duplicate section",
      "<!-- @@s@@ -->a<!-- @@s@@ --><!-- @@s@@ -->b<!-- @@s@@ -->");
  }

  @Test
  void rejectsUnterminatedField() throws Exception {
    // Each input opens a field with @@ but never closes it.
    for (String content : new String[] { "Hello @@name", "Hello @@name and more", "mail me @@" })
      assertFails("Template::construct: bad syntax: missing delimiter", content);
    Template t = new Template("a@@b@@".getBytes());
    t.setField("b", "B");
    assertEquals("aB", t.getContent());
  }

  @Test
  void repeatsSelectedSectionInPlace() throws Exception {
    Template t = new Template(ROWS.getBytes());
    // With no section selected, appendSection adds no row.
    t.appendSection();
    assertEquals("<ul></ul>", t.getContent());
    t.selectSection("r");
    t.setField("v", "1");
    t.appendSection();
    // An unknown section name is ignored here.
    t.attachSection("nope");
    t.setField("v", "2");
    t.appendSection();
    t.deselectSection();
    // After deselecting, attachSection adds one more row that still carries the last value, v=2.
    t.attachSection("r");
    assertEquals("<ul><li>1</li><li>2</li><li>2</li></ul>", t.getContent());
  }

  @Test
  void setFieldFromFileFillsSelectedTemplate() throws Exception {
    Template t = new Template("top=@@v@@|<!-- @@r@@ -->row=@@v@@;<!-- @@r@@ -->".getBytes());
    String path = file("FROMFILE").toString();
    t.selectSection("r");
    // While r is selected, the field reaches only the row, so top stays empty in the next assert.
    t.setFieldFromFile("v", path);
    t.appendSection();
    t.deselectSection();
    assertEquals("top=|row=FROMFILE;", t.getContent());
    // After deselecting, the same call reaches the top-level field.
    t.setFieldFromFile("v", path);
    assertEquals("top=FROMFILE|row=FROMFILE;", t.getContent());

    Exception e = assertThrows(Exception.class, () -> t.setFieldFromFile("v", dir.resolve("none").toString()));
    assertTrue(e.getMessage().startsWith("Template::setFieldFromFile: "), e.getMessage());
  }

  @Test
  void setFieldGlobalReachesEverySection() throws Exception {
    Template t = new Template("@@v@@|<!-- @@a@@ -->a@@v@@<!-- @@b@@ -->b@@v@@<!-- @@b@@ --><!-- @@a@@ -->".getBytes());
    // Set at top level, the value reaches fields inside both nested sections a and b.
    t.setFieldGlobal("v", 7);
    t.selectSection("a");
    t.attachSection("b");
    t.appendSection();
    t.deselectSection();
    assertEquals("7|a7b7", t.getContent());
  }

  @Test
  void setFieldGlobalStaysInSelectedSection() throws Exception {
    Template t = new Template(("top=@@t@@|<!-- @@S1@@ -->S1:@@t@@<!-- @@N@@ -->N:@@t@@<!-- @@N@@ -->;<!-- @@S1@@ -->"
      + "|<!-- @@S2@@ -->S2:@@t@@;<!-- @@S2@@ -->").getBytes());
    t.selectSection("S1");
    // Set inside S1, the value reaches S1 and its nested N but not top or S2.
    t.setFieldGlobal("t", "V");
    t.attachSection("N");
    t.deselectSection();
    t.attachSection("S1");
    t.attachSection("S2");
    assertEquals("top=|S1:VN:V;|S2:;", t.getContent());
  }

  @Test
  void setSectionTextStandsBeforeSectionAfterReset() throws Exception {
    Template t = new Template(ROWS.getBytes());
    // Text given by setSection survives reset and comes before the section's rows, as in
    // "<h><i><li></li>".
    t.setSection("r", "<h>");
    t.setSectionFromFile("r", file("<i>").toString());
    t.reset();
    t.attachSection("r");
    assertEquals("<ul><h><i><li></li></ul>", t.getContent());

    // Section text applies only to its own section: a gets "TF", b is unchanged.
    Template a = new Template("x<!-- @@a@@ -->A<!-- @@a@@ --><!-- @@b@@ -->B<!-- @@b@@ -->y".getBytes());
    a.setSection("a", "T");
    a.setSectionFromFile("a", file("F").toString());
    a.attachSection("a");
    a.attachSection("b");
    assertEquals("xTFABy", a.getContent());
  }

  @Test
  void getSectionRendersSectionText() throws Exception {
    Template t = new Template(ROWS.getBytes());
    t.selectSection("r");
    t.setField("v", "x");
    t.deselectSection();
    // getSection renders the section's current text without adding a row; an unknown name gives an
    // empty string.
    assertEquals("<li>x</li>", t.getSection("r"));
    assertEquals("", t.getSection("nope"));
  }

  @Test
  void resetClearsFieldsAndRows() throws Exception {
    Template t = new Template(("@@t@@" + ROWS).getBytes());
    t.setField("t", "T");
    t.attachSection("r");
    // reset drops both the field value and the attached row.
    t.reset();
    assertEquals("<ul></ul>", t.getContent());
  }

  @Test
  void copyKeepsStateAndStaysApart() throws Exception {
    Template t = new Template(("@@t@@" + ROWS).getBytes());
    t.setField("t", "T");
    t.selectSection("r");
    t.setField("v", "1");
    t.appendSection();
    t.deselectSection();

    // The copy starts with t's field values and rows; the two asserts show that later changes on
    // one never reach the other.
    Template c = new Template(t);
    c.setField("t", "C");
    c.selectSection("r");
    c.appendSection();
    c.deselectSection();
    assertEquals("C<ul><li>1</li><li>1</li></ul>", c.getContent());
    assertEquals("T<ul><li>1</li></ul>", t.getContent());
  }

  @Test
  void repeatsNestedSectionsAgain() throws Exception {
    Template t = new Template("<!-- @@cat@@ -->@@name@@[<!-- @@item@@ -->(@@it@@)<!-- @@item@@ -->]\n<!-- @@cat@@ -->".getBytes());
    // Inner rows appended during one outer pass belong to that cat row only, so cat1 holds just
    // (10)(11).
    for (int i = 0; i < 2; i++) {
      t.selectSection("cat");
      t.setField("name", "cat" + i);
      for (int j = 0; j < 2; j++) {
        t.selectSection("item");
        t.setField("it", i * 10 + j);
        t.appendSection();
        t.deselectSection();
      }
      t.appendSection();
      t.deselectSection();
    }
    assertEquals("cat0[(0)(1)]\ncat1[(10)(11)]\n", t.getContent());

    // After reset, attaching cat gives one row with name N and an empty item list.
    t.reset();
    t.setFieldGlobal("name", "N");
    t.attachSection("cat");
    assertEquals("N[]\n", t.getContent());
  }
}
