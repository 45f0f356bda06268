package emitters;

import emitters.model.VmodlObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Base of every generator: writes one text file at a time, line by line, with an indent level.
 */
public abstract class VmodlEmitter {

   public VmodlEmitter() {
   }

   public abstract void emitObjects(List<VmodlObject> objects);

   /**
    * Marker among the parts of emitLine: first, the level goes up before the line; last, after it.
    */
   protected static final Object INDENT = new Object();

   /**
    * Creates the missing parent folders and opens the file; the indent level starts at 0.
    */
   protected void beginFile(String filename) {
      // Missing folders are created, so no output folder has to exist beforehand. A bare file name
      // has no parent.
      try {
         Path path = Paths.get(filename);
         if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
         }
         // Replaces any existing file. The previous writer is not closed here, so endFile must
         // come first.
         _writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      _filename = filename;
      // Each file starts at level 0 with an empty stack, whatever the previous file left.
      _indentLevel = 0;
      _indentStack.clear();
      _lineStarted = false;
   }

   protected void endFile() {
      try {
         _writer.close();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   protected String getFilename() {
      return _filename;
   }

   protected void setIndentSpaces(String unit) {
      _indentUnit = unit;
   }

   protected void emitLine(Object... parts) {
      emitPartial(parts);
      emitGap();
   }

   /**
    * As emitLine, but the line does not end: the next emitPartial or emitLine continues it.
    */
   protected void emitPartial(Object... parts) {
      // INDENT counts only as the first or last part and is dropped in between. A lone INDENT
      // raises the level before the line, not after it, since last is 0.
      int last = parts.length - 1;
      StringBuilder text = new StringBuilder();
      for (int i = 0; i <= last; ++i) {
         if (parts[i] != INDENT) {
            text.append(parts[i]);
         } else if (i == 0) {
            indent();
         }
      }

      // The indent is written once per line, by its first part, at the level in force then. A
      // leading INDENT therefore already applies to this line.
      if (!_lineStarted) {
         write(_indentUnit.repeat(_indentLevel));
         _lineStarted = true;
      }
      // Every tab stands for one indent unit.
      write(text.toString().replace("\t", _indentUnit));

      // Example: emitLine("if x {", INDENT) writes the line at the current level, then raises it
      // for the lines that follow.
      if (last > 0 && parts[last] == INDENT) {
         indent();
      }
   }

   /**
    * Ends a partial line, or writes an empty line.
    */
   protected void emitGap() {
      write("\n");
      _lineStarted = false;
   }

   protected void indent() {
      ++_indentLevel;
   }

   protected void unindent() {
      // Pair with indent: a negative level makes repeat throw IllegalArgumentException.
      --_indentLevel;
   }

   /**
    * Saves the level, so popIndent restores it however many indents came in between.
    */
   protected void pushIndent() {
      _indentStack.push(_indentLevel);
   }

   protected void popIndent() {
      // Each pop needs a matching push; an empty stack throws NoSuchElementException.
      _indentLevel = _indentStack.pop();
   }

   /**
    * The text is not escaped, so it must not contain the quote character.
    */
   protected static String qs(String text) {
      return "'" + text + "'";
   }

   protected static String qq(String text) {
      return "\"" + text + "\"";
   }

   protected static String capitalize(String text) {
      // Only the first character changes, and "" stays as it is.
      return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
   }

   protected static String join(List<String> items) {
      return String.join(", ", items);
   }

   private void write(String text) {
      try {
         // IO errors become unchecked because the emit methods declare none.
         _writer.write(text);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private Writer _writer;
   private String _filename;
   private String _indentUnit = "   ";
   private int _indentLevel;
   private boolean _lineStarted;
   private final Deque<Integer> _indentStack = new ArrayDeque<Integer>();
}
