import TemplateEngine.Template;

/**
 * Fills example/list.html: a title and one row per fruit. Run from the project's root after
 * `mvn -B test`: java -cp target/classes example/Example.java
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Template page = new Template("example/list.html");
    page.setField("title", "Fruit in stock");

    String[] names = { "Apples", "Pears", "Plums" };
    int[] counts = { 12, 7, 30 };
    // Fields set after this fill the row section, and each appendSection adds one filled copy, so
    // three rows come out.
    page.selectSection("row");
    for (int i = 0; i < names.length; i++) {
      page.setField("name", names[i]);
      page.setField("count", counts[i]);
      page.appendSection();
    }
    page.deselectSection();

    System.out.print(page.getContent());
  }
}
