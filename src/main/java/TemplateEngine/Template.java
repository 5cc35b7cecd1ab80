/*
 * Fills text templates in which @@name@@ marks a field and a pair of identical <!-- @@name@@ -->
 * tags encloses a repeatable section. Parsing turns the text into a linked list of plain text
 * cells and field cells. Each name has one field object, so every occurrence of that name shows
 * the same value. Each section becomes a child Template anchored at the list node it follows. A
 * cursor (tpl) picks which template setField and the section calls act on; selectSection moves it
 * down one level and deselectSection moves it back. Each appendSection snapshots the selected
 * section with its current values into that section's appended list, and getContent splices these
 * lists in at their anchors.
 */
package TemplateEngine;

import java.io.RandomAccessFile;

public class Template {
  private static final String DELIMITER = "@@";
  private static final String SECTIONTAG_HEAD = "<!-- @@";
  private static final String SECTIONTAG_TAIL = "@@ -->";
  private static final int DELIMITER_LEN = DELIMITER.length();
  private static final int SECTIONTAG_HEAD_LEN = SECTIONTAG_HEAD.length();
  private static final int SECTIONTAG_TAIL_LEN = SECTIONTAG_TAIL.length();

  /**
   * A field is a cell marked shared; one instance per name lives in the fields table and may be
   * referenced by many nodes, and next chains fields within a hash bucket.
   */
  public class field extends cell {
    public String key;
    public field next;

    public field(String Key) {
      super();
      key = Key;
      val = "";
      // The shared flag is what the copy constructor tests to re-link a node to a field of the
      // copy instead of copying it as plain text.
      shared = true;
    }
  }

  /**
   * Singly linked list element; head and addedHead are empty anchors whose own val is never read,
   * so content starts at their next.
   */
  private class node {
    public cell val;
    public node next;

    node() {
    }
  }

  /**
   * A plain text piece owned by a single node, with shared left false.
   */
  private class cell {
    public String val;
    public boolean shared;

    public cell() {
      shared = false;
    }
  }

  /**
   * A named section of its parent template: tpl holds its body, and preceding is the parent's node
   * after which its output is emitted, or head when the section opens the text.
   */
  private class section {
    public String key;
    public Template tpl;
    public node preceding;
    public section next; // Used inside of sections[]
    public section nextSection; // Used by the parent Template

    section() {
    }
  }

  /*
   * Number of hash buckets used for the field and section tables.
   */
  private static final int HASH_BUCKETS = 31;

  /**
   * head starts the parsed body; addedHead to addedTail collect the snapshots made by
   * appendSection, which the parent emits at this template's anchor.
   */
  private node head, addedHead, addedTail;
  private field[] fields;
  private section[] sections;
  /**
   * firstSection is an empty anchor; following nextSection from it lists the sections in text
   * order, which getContent relies on.
   */
  private section firstSection;
  /**
   * tpl is the selection cursor and equals this when nothing is selected; parent is null on a
   * top-level template.
   */
  private Template tpl;
  private Template parent;

  public Template() {
    init();
  }

  public Template(byte[] content) throws Exception {
    setContent(content);
  }

  /**
   * Reads the whole file with a single read; an I/O error is rethrown with a constructor prefix,
   * while parse errors from setContent pass through unwrapped.
   */
  public Template(String filename) throws Exception {
    byte[] bytes = null;
    try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
      bytes = new byte[(int) raf.length()];
      raf.read(bytes);
    } catch (Exception e) {
      throw new Exception("Template(filename): " + e);
    }
    setContent(bytes);
  }

  /**
   * Copies the structure of srctpl: text cells are copied, fields are re-created in this copy's
   * own table so repeated names stay shared, and each section body is copied recursively.
   */
  public Template(Template srctpl) {
    init();

    node tail = head;
    node currNode = srctpl.head;

    section lastSection = firstSection;
    // Nodes are copied up to each section's anchor before that section is created, so the new
    // anchor points at the matching copied node.
    for (section currSection = srctpl.firstSection.nextSection; currSection != null; currSection = currSection.nextSection) {
      while (currNode != currSection.preceding) {
        currNode = currNode.next;
        tail.next = new node();
        tail = tail.next;
        if (currNode.val.shared)
          tail.val = _produceField(((field) currNode.val).key);
        else
          tail.val = new cell();
        tail.val.val = currNode.val.val;
      }

      lastSection.nextSection = _produceSection(currSection.key);
      lastSection = lastSection.nextSection;
      lastSection.preceding = tail;
      lastSection.tpl = new Template(currSection.tpl);
      lastSection.tpl.parent = this;

      // This will attach any content set in addedHead
      if (currSection.tpl.addedHead.next != null) {
        // The source section's appended snapshots are merged into one text cell of the copy; this
        // first pass sums their lengths to size the buffer.
        int len = 0;
        for (node n = currSection.tpl.addedHead.next; n != null; n = n.next)
          len += n.val.val.length();
        lastSection.tpl.addedTail.next = new node();
        lastSection.tpl.addedTail = lastSection.tpl.addedTail.next;
        lastSection.tpl.addedTail.val = new cell();

        StringBuffer sb = new StringBuffer(len);
        for (node n = currSection.tpl.addedHead.next; n != null; n = n.next)
          sb.append(n.val.val);

        lastSection.tpl.addedTail.val.val = sb.toString();
      }
    }

    // Copies the nodes after the last section anchor; with no sections this copies the whole body.
    while ((currNode = currNode.next) != null) {
      tail.next = new node();
      tail = tail.next;
      if (currNode.val.shared)
        tail.val = _produceField(((field) currNode.val).key);
      else
        tail.val = new cell();
      tail.val.val = currNode.val.val;
    }
  }

  /**
   * Empties every list and table and resets the cursor, so setContent can reparse into an object
   * that already holds content.
   */
  private void init() {
    head = new node();

    addedHead = new node(); // Any appends will happen here.
    addedTail = addedHead;

    firstSection = new section(); // Anchor for the list of sections.

    tpl = this;

    fields = new field[HASH_BUCKETS];
    sections = new section[HASH_BUCKETS];
  }

  public void setContent(byte[] content) throws Exception {
    init();

    StringBuffer sb = new StringBuffer(content.length + SECTIONTAG_HEAD_LEN
      + SECTIONTAG_TAIL_LEN);
    sb.append(SECTIONTAG_HEAD);
    // The bytes are decoded with the platform default charset.
    sb.append(new String(content));
    sb.append(SECTIONTAG_TAIL);
    // The content is framed by the section tag pieces but parsed only over the decoded text, at
    // offsets SECTIONTAG_HEAD_LEN up to sb.length() - SECTIONTAG_TAIL_LEN; the frame only gives
    // the tag checks real characters around the edges to compare.
    construct(sb.toString(), SECTIONTAG_HEAD_LEN, sb.length() - SECTIONTAG_TAIL_LEN);
  }

  /*
   * Parses the range [oLast, oEnd) of data into text nodes, fields and nested
   * sections, working on offsets into the whole string.
   */
  private void construct(String data, int oLast, int oEnd) throws Exception {
    // tail is the last node built so far, and oLast is where the unparsed text starts.
    node tail = head;
    int oCurr, oNext;

    section lastSection = firstSection;

    // Example: content Hi @@name@@! is framed to <!-- @@Hi @@name@@!@@ --> with oLast 7 and oEnd
    // 19; the first delimiter is at 10, so oCurr is 12 and oNext 16, giving text Hi , field name
    // and oLast 18; the next delimiter is the frame's at 19, which fails oCurr < oEnd, and !
    // becomes the last text node.
    while (((oCurr = data.indexOf(DELIMITER, oLast)) != -1) && oCurr < oEnd) {
      oCurr += DELIMITER_LEN; // oCurr now on start of field name/section tag
      // A closing delimiter must start before oEnd.
      if ((oNext = data.indexOf(DELIMITER, oCurr)) == -1 || oNext >= oEnd)
        throw new Exception("Template::construct: bad syntax: missing delimiter");

      // Conditional: oCurr is after the delimiter

      // if section begin tag then: new Template built from the range up to
      // the matching end tag, then continue the outer loop
      if (SECTIONTAG_HEAD.regionMatches(0, data, oCurr - SECTIONTAG_HEAD_LEN,
        SECTIONTAG_HEAD_LEN)
        && SECTIONTAG_TAIL.regionMatches(0, data, oNext, SECTIONTAG_TAIL_LEN)) {
        // Attach preceding text node
        if ((oCurr - oLast) > SECTIONTAG_HEAD_LEN) {
          tail.next = new node();
          tail = tail.next;
          tail.val = new cell();
          tail.val.val = data.substring(oLast, oCurr - SECTIONTAG_HEAD_LEN);
        }

        // The end tag must be exactly the same text as the opening tag, so tags of other sections
        // inside the body do not end this one.
        String tag = data.substring(oCurr - SECTIONTAG_HEAD_LEN, oNext
          + SECTIONTAG_TAIL_LEN);

        // Look up or create the section for this name.
        section s = _produceSection(data.substring(oCurr, oNext));

        oLast = oNext + SECTIONTAG_TAIL_LEN;
        oNext = data.indexOf(tag, oLast);
        if (oNext != -1 && oNext <= oEnd) {
          // _produceSection returns the existing entry for a name already seen in this template;
          // an anchor that is already set means that name was parsed here before.
          if (s.preceding != null)
            throw new Exception("Template::construct: Bad syntax: Duplicate section");
          s.preceding = tail;
          // A fresh child parses the body over [oLast, oNext) of the same string and is linked
          // into the section list in text order.
          s.tpl = new Template();
          s.tpl.construct(data, oLast, oNext);
          s.tpl.parent = this;
          lastSection.nextSection = s;
          lastSection = s;
          oLast = oNext + tag.length();
        } else
          throw new Exception("Template::construct: Bad syntax: Missing section end tag");

      } else { // Otherwise, its a field
        // Text before the field is added only if it is non-empty.
        if ((oCurr - oLast) > DELIMITER_LEN) {
          tail.next = new node();
          tail = tail.next;
          tail.val = new cell();
          tail.val.val = data.substring(oLast, oCurr - DELIMITER_LEN);
        }

        // Look up or create the shared field for this name.
        field f = _produceField(data.substring(oCurr, oNext));

        // The node holds the field object itself, not a copy of its text, so a later setField
        // shows at every occurrence.
        tail.next = new node();
        tail = tail.next;
        tail.val = f;
        oLast = oNext + DELIMITER_LEN;
      }
    }

    if (oLast < oEnd) {
      tail.next = new node();
      tail.next.val = new cell();
      tail.next.val.val = data.substring(oLast, oEnd);
    }
  }

  /**
   * Clears the field values of this template, not of the selected one, and recursively empties the
   * appended snapshots of all its sections; parsed text and text from setSection stay.
   */
  public void reset() {
    int i;
    // Clear the values of all fields.
    for (i = 0; i < HASH_BUCKETS; i++) {
      for (field f = fields[i]; f != null; f = f.next) {
        f.val = "";
      }
    }

    // Drop appended content of every section and reset it recursively.
    for (section s = firstSection.nextSection; s != null; s = s.nextSection) {
      s.tpl.addedHead.next = null;
      s.tpl.addedTail = s.tpl.addedHead;
      s.tpl.reset();
    }
  }

  /**
   * Acts on the selected template; an unknown key is ignored.
   */
  public void setField(String key, String val) {
    field f = tpl._getField(key);
    if (f != null)
      f.val = val;
  }

  public void setField(String key, int val) {
    field f = tpl._getField(key);
    if (f != null)
      f.val = Integer.toString(val);
  }

  public void setField(String key, double val) {
    field f = tpl._getField(key);
    if (f != null)
      f.val = Double.toString(val);
  }

  public void setFieldGlobal(String key, String val) {
    setField(key, val);
    // Sets the key in the selected template, then in every section of it, recursively.
    for (section s = tpl.firstSection.nextSection; s != null; s = s.nextSection)
      s.tpl.setFieldGlobal(key, val);
  }

  public void setFieldGlobal(String key, int val) {
    this.setFieldGlobal(key, Integer.toString(val));
  }

  public void setFieldGlobal(String key, double val) {
    this.setFieldGlobal(key, Double.toString(val));
  }

  /**
   * Only the selected template's field is filled; for an unknown key the file is never opened.
   */
  public void setFieldFromFile(String key, String filename) throws Exception {
    byte[] bytes;
    field f = tpl._getField(key);
    if (f != null) {
      try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
        bytes = new byte[(int) raf.length()];
        raf.read(bytes);

        f.val = new String(bytes);
      } catch (Exception e) {
        throw new Exception("Template::setFieldFromFile: " + e);
      }
    }
  }

  /**
   * Only sections of the currently selected template can be chosen, so nested sections are reached
   * level by level; an unknown key keeps the cursor where it is.
   */
  public void selectSection(String key) {
    section s = tpl._getSection(key);
    if (s != null) {
      tpl = s.tpl;
    }
  }

  public void deselectSection() {
    if (tpl != this)
      tpl = tpl.parent;
  }

  /**
   * Renders one instance of the selected section: its text and current field values are copied
   * into new plain cells, so later setField calls do not change that instance.
   */
  public void appendSection() {
    if (tpl == this)
      return;
    node currNode = tpl.head;

    for (section currSection = tpl.firstSection.nextSection; currSection != null; currSection = currSection.nextSection) {
      while (currNode != currSection.preceding) {
        currNode = currNode.next;
        tpl.addedTail.next = new node();
        tpl.addedTail = tpl.addedTail.next;
        tpl.addedTail.val = new cell();
        tpl.addedTail.val.val = currNode.val.val;
      }

      // Appended instances of nested sections are moved, not copied, into this instance and
      // cleared from the nested section, so nested sections must be appended before their parent.
      if (currSection.tpl.addedHead.next != null) {
        tpl.addedTail.next = currSection.tpl.addedHead.next;
        tpl.addedTail = currSection.tpl.addedTail;
        currSection.tpl.addedHead.next = null;
        currSection.tpl.addedTail = currSection.tpl.addedHead;
      }
    }

    while ((currNode = currNode.next) != null) {
      tpl.addedTail.next = new node();
      tpl.addedTail = tpl.addedTail.next;
      tpl.addedTail.val = new cell();
      tpl.addedTail.val.val = currNode.val.val;
    }
  }

  public void attachSection(String key) {
    // An unknown name appends nothing and keeps the selection.
    if (tpl._getSection(key) == null)
      return;
    // Without the check above, selectSection would keep the current selection, and the following
    // calls would append that section and move the cursor up a level.
    selectSection(key);
    appendSection();
    deselectSection();
  }

  /**
   * Adds fixed text to the selected template's body just before the section's output; reset does
   * not remove it.
   */
  public void setSection(String key, String data) {
    section s = tpl._getSection(key);
    if (s != null) {
      node n = new node();
      n.val = new cell();
      n.val.val = data;
      // The text goes just before the section and becomes its new anchor, so repeated calls keep
      // their order; later sections that shared the old anchor move to the new one too.
      n.next = s.preceding.next;
      s.preceding.next = n;
      // getContent walks forward from anchor to anchor, so a later section left on the old anchor
      // would lie behind the walk, which would then run past the end of the list.
      for (section t = s.nextSection; t != null && t.preceding == s.preceding; t = t.nextSection)
        t.preceding = n;
      s.preceding = n;
    }
  }

  /**
   * Same insertion as setSection, using the file's bytes decoded in the default charset; an I/O
   * error is rethrown with a method prefix.
   */
  public void setSectionFromFile(String key, String filename) throws Exception {
    section s = tpl._getSection(key);
    if (s != null) {
      try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
        node n = new node();
        n.val = new cell();
        byte[] bytes = new byte[(int) raf.length()];
        raf.read(bytes);

        n.val.val = new String(bytes);
        n.next = s.preceding.next;
        s.preceding.next = n;
        for (section t = s.nextSection; t != null && t.preceding == s.preceding; t = t.nextSection)
          t.preceding = n;
        s.preceding = n;
      } catch (Exception e) {
        throw new Exception("Template::setSectionFromFile: " + e);
      }
    }
  }

  /**
   * Renders the section body with its current field values and the appended instances of its own
   * sections, but not the section's own appended instances.
   */
  public String getSection(String key) {
    section s = tpl._getSection(key);
    return s == null ? "" : s.tpl.getContent();
  }

  /**
   * Makes two passes over the same lists: the first sums lengths to size the buffer, and the
   * second appends in text order.
   */
  public String getContent() {
    int len = 0;
    for (node n = head.next; n != null; n = n.next)
      len += n.val.val.length();
    for (section currSection = firstSection.nextSection; currSection != null; currSection = currSection.nextSection)
      for (node n = currSection.tpl.addedHead.next; n != null; n = n.next)
        len += n.val.val.length();
    node currNode = head;
    StringBuffer sb = new StringBuffer(len);

    // The walk moves forward to each section's anchor and then emits that section's appended
    // instances; sections that share an anchor are emitted one after another.
    for (section currSection = firstSection.nextSection; currSection != null; currSection = currSection.nextSection) {
      while (currNode != currSection.preceding) {
        currNode = currNode.next;
        sb.append(currNode.val.val);
      }

      for (node n = currSection.tpl.addedHead.next; n != null; n = n.next)
        sb.append(n.val.val);
    }

    while ((currNode = currNode.next) != null)
      sb.append(currNode.val.val);

    return sb.toString();
  }

  /**
   * Bucket example: a hash of -45 gives -45 % 31 = -14 and bucket 14; taking the remainder before
   * the absolute value keeps the index in 0..30.
   */
  private field _getField(String key) {
    for (field f = fields[Math.abs(key.hashCode() % HASH_BUCKETS)]; f != null; f = f.next)
      if (f.key.equals(key))
        return f;
    return null;
  }

  /**
   * Returns the existing field of that name, or pushes a new empty one at the front of its bucket
   * chain, so each name has exactly one field per template.
   */
  private field _produceField(String key) {
    int pos = Math.abs(key.hashCode() % HASH_BUCKETS);
    field f;

    for (f = fields[pos]; f != null; f = f.next)
      if (f.key.equals(key))
        return f;

    f = new field(key);
    f.next = fields[pos];
    fields[pos] = f;
    return f;
  }

  private section _getSection(String key) {
    for (section s = sections[Math.abs(key.hashCode() % HASH_BUCKETS)]; s != null; s = s.next)
      if (s.key.equals(key))
        return s;
    return null;
  }

  /**
   * Same lookup-or-create as _produceField; a new section has no anchor or body until construct or
   * the copy constructor sets them.
   */
  private section _produceSection(String key) {
    int pos = Math.abs(key.hashCode() % HASH_BUCKETS);
    section s;

    for (s = sections[pos]; s != null; s = s.next)
      if (s.key.equals(key))
        return s;

    s = new section();
    s.key = key;
    s.next = sections[pos];
    sections[pos] = s;
    return s;
  }
}
