/*
 * A text widget that reads its text, font style, padding and an optional label from a stream,
 * splits the text into lines, and draws them aligned inside its box. measureHeight records the
 * break positions and the line count. layout stores that height in cachedHeight and derives the
 * text and label origins from it. render draws from those fields, so layout must run after any
 * change and before drawing. setText and setSize reset cachedHeight to 0, which makes the next
 * measureHeight rewrap. The padding reserves a strip at the left of the inner area, where
 * drawContent places the label.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText extends Widget {
  private Font font;
  private int padding;
  private String text;
  /**
   * Holds the index of the separator character that ends each line except the last. Only the first
   * lines - 1 entries are meaningful, and the array grows in steps of five.
   */
  private int[] breaks;
  private boolean wrap;
  /**
   * The width left for text after insets, padding and side borders, set by measureHeight.
   */
  private int width_;
  private int lines;
  private int contentType;
  private Object content;
  private int labelX;
  private int labelY;

  public WrappedText(Object[] flags) {
    super(flags);
  }

  /**
   * Builds a borderless widget with white text on black, centered both ways, using the default
   * font. The text is stored as given rather than through setText, so it is not translated. A
   * minHeight of -100 lets the line count alone decide the height.
   */
  public WrappedText(String text) {
    super(new String[0]);
    minHeight = -100;
    border[0] = 0;
    border[1] = 0;
    border[2] = 0;
    border[3] = 0;
    backColor = 0x000000;
    textColor = 0xffffff;
    borderColor = backColor;
    inset = 0;
    gap = 0;
    focusedBack = backColor;
    focusedColor = textColor;
    focusedBorder = borderColor;
    focusedGap = gap;
    verticalAlign = 1;
    horizontalAlign = 1;

    caption = "";
    this.text = text;
    font = Font.getDefaultFont();
    padding = 0;
    contentType = 0;
  }

  /**
   * Reads fields in a fixed order that must match the stream: base fields, text, style byte,
   * padding short, content type byte, and then a UTF label only when the type is 1.
   */
  public void load(DataInputStream ds) throws IOException {
    super.load(ds);
    setText(ds.readUTF());
    applyStyle(ds.readByte());
    padding = ds.readShort();
    contentType = ds.readByte();
    if (contentType == 1) {
      content = ds.readUTF();
    }
  }

  public void setSize(int minHeight, int padding, int width) {
    // minHeight and padding only grow here; a smaller argument leaves the current value in place.
    this.minHeight = max(this.minHeight, minHeight);
    this.padding = max(this.padding, padding);
    if (width < 1) {
      // Auto width is the text width plus insets, padding and side borders. It is at least the
      // second argument.
      this.width = inset * 2 + border[1] + this.padding + font.stringWidth(text) + border[3];
      if (this.width < padding)
        this.width = padding;
    }
    else
      this.width = width;

    // Clears the cache so the new width is rewrapped on the next layout.
    this.cachedHeight = 0;
  }

  public void layout() {
    cachedHeight = measureHeight();
    // The label is centered in the padding strip at the left of the inner area.
    labelX = posX + inset + padding / 2;

    // 0 = left, 1 = centered, 2 = right
    switch (horizontalAlign) {
      case 0: {
        contentX = posX + inset + padding + border[1];
        anchor = Graphics.TOP | Graphics.LEFT;
        break;
      }
      case 1: {
        // Centers the text in the inner area. For posX 0, inset 2, padding 10, side borders of 1
        // and width 100: 0 + 2 + 10 + 1 + (100 - 4 - 10 - 1 - 1) / 2 = 55.
        contentX = posX + inset + padding + border[1] + (width - inset * 2 - padding - border[1] - border[3]) / 2;
        anchor = Graphics.TOP | Graphics.HCENTER;
        break;
      }
      case 2: {
        contentX = posX + width - inset - border[3];
        anchor = Graphics.TOP | Graphics.RIGHT;
        break;
      }
    }

    int height = font.getHeight() * lines;

    // 0 = top, 1 = centered, 2 = bottom
    switch (verticalAlign) {
      case 0: {
        contentY = posY + inset + border[0];
        break;
      }
      case 1: {
        // For posY 0, cachedHeight 40, inset 2, borders of 1 and two 12-pixel lines (height 24): 3
        // + (40 - 4 - 2 - 24) / 2 = 8.
        contentY = posY + inset + border[0] + (cachedHeight - inset * 2 - border[0] - border[2] - height) / 2;
        break;
      }
      case 2: {
        contentY = posY + cachedHeight - inset - border[2] - height;
        break;
      }
    }

    // The label top matches the first text line. For an alignment outside 0 to 2, contentX or
    // contentY keeps its previous value.
    labelY = contentY;
  }

  public int measureHeight() {
    // Returns the cached height without rewrapping; 0 marks the cache as stale.
    if (cachedHeight > 0)
      return cachedHeight;

    width_ = width - inset * 2 - padding - border[1] - border[3];
    final String text_ = text;
    // wrapAt is the last break index, or -1 before any break. insert_ is the latest space that
    // still fits and can become a break, with 0 meaning none, so a space at index 0 is never a
    // candidate.
    int wrapAt = -1;
    int insert = 0;
    int count = 0;
    final int length = text_.length();
    int width = 0;
    int lines = 1;
    int[] breaks = new int[5];
    int insert_ = 0;
    char c;
    for (int i = 0; i < length; i++) {
      c = text_.charAt(i);
      switch (c) {
        // A newline breaks the line even when wrap is off. With wrap on, an overlong segment first
        // breaks at its pending space.
        case '\n': {
          if (wrap)
            width = font.substringWidth(text_, wrapAt + 1, i - wrapAt - 1);
          else
            width = 0;

          if (width > width_ && insert_ != 0) {
            insert = insert_;
            lines++;
            breaks = addLineBreak(insert, count, breaks);
            count++;
          }

          insert_ = 0;
          wrapAt = i;
          lines++;
          breaks = addLineBreak(wrapAt, count, breaks);
          count++;
          break;
        }
        case ' ': {
          if (wrap) {
            width = font.substringWidth(text_, wrapAt + 1, i - wrapAt - 1);
            // Example with 10-pixel characters and width_ 50 on "aa bb cc": the space at 2 gives
            // width 20 and becomes the candidate. The space at 5 gives exactly 50, so the first
            // line ends there, leaving "aa bb" and "cc".
            if (width < width_)
              insert_ = i;
            else if (width == width_) {
              wrapAt = i;
              insert_ = 0;
              lines++;
              breaks = addLineBreak(wrapAt, count, breaks);
              count++;
            }
            else if (insert_ != 0) {
              wrapAt = insert_;
              insert_ = i;
              lines++;
              breaks = addLineBreak(wrapAt, count, breaks);
              count++;
            }
            else {
              wrapAt = i;
              insert_ = 0;
              lines++;
              breaks = addLineBreak(wrapAt, count, breaks);
              count++;
            }
          }
          break;
        }
      }
    }

    // After the loop, the tail past the last break gets one more break at the candidate if the
    // tail overflows.
    if (insert_ > wrapAt && font.substringWidth(text_, wrapAt + 1, length - wrapAt - 1) > width_) {
      insert = insert_;
      lines++;
      breaks = addLineBreak(insert, count, breaks);
    }
    this.lines = lines;
    this.breaks = breaks;

    // Example: a 12-pixel font, 3 lines, inset 2 and borders of 1 give 36 + 6 = 42, raised to
    // minHeight if that is larger.
    return Math.max(font.getHeight() * lines + (inset * 2 + border[0] + border[2]), minHeight);
  }

  public void render(Graphics g) {
    drawBackground(g);
    drawBorder(g);
    g.setColor(focused ? focusedColor : textColor);
    g.setFont(font);

    // The label is drawn only when padding reserves room for it.
    if (padding > 0)
      drawContent(g);

    if (lines == 1)
      g.drawString(text, contentX, contentY, anchor);
    else {
      int lastBreak = -1;
      final int lineH = font.getHeight();
      final String text = this.text;
      int i = 0;
      for (; i < lines - 1; i++) {
        // Each line runs from just after the previous break to just before the next one, so
        // separator characters are never drawn.
        g.drawSubstring(text, lastBreak + 1, breaks[i] - lastBreak - 1, contentX, contentY + lineH * i, anchor);
        lastBreak = breaks[i];
      }
      // When the text ends with its last separator, the last line is empty and is skipped.
      if (lastBreak + 1 == text.length())
        return;
      g.drawSubstring(text, lastBreak + 1, text.length() - lastBreak - 1, contentX, contentY + lineH * (lines - 1), anchor);
    }
  }

  /**
   * Returns the array to use, which is a new one when the old one is full, so callers must keep
   * the return value.
   */
  private int[] addLineBreak(int breakPos, int index, int[] breaks) {
    if (index == breaks.length) {
      final int[] oldBreaks = breaks;
      breaks = new int[breaks.length + 5];
      System.arraycopy(oldBreaks, 0, breaks, 0, oldBreaks.length);
      breaks[index] = breakPos;
    }
    else
      breaks[index] = breakPos;

    return breaks;
  }

  private void drawContent(Graphics g) {
    // Type 0 and unknown types draw nothing. Type 1 draws the label string centered on labelX at
    // labelY.
    switch (contentType) {
      case 0:
        break;
      case 1: {
        g.drawString(content.toString(), labelX, labelY, Graphics.TOP | Graphics.HCENTER);
        break;
      }
    }
  }

  // Style byte: bits 6-7 select the face, bits 4-5 the size, bit 3 enables wrapping,
  // bits 2, 1 and 0 set bold, italic and underlined.
  private void applyStyle(byte s) {
    if ((s & 0x8) == 0x8) {
      wrap = true;
    }
    else
      wrap = false;

    // Face bits other than the two matched fall back to the system face, and unmatched size bits
    // fall back to small. Example: byte 0x9C gives proportional, medium, wrapping and bold.
    int face = s & 0xc0;
    int size = s & 0x30;
    int style = 0x0;
    if (face == 0x80)
      face = Font.FACE_PROPORTIONAL;
    else if (face == 0x40)
      face = Font.FACE_MONOSPACE;
    else
      face = Font.FACE_SYSTEM;

    if (size == 0x10)
      size = Font.SIZE_MEDIUM;
    else if (size == 0x20)
      size = Font.SIZE_LARGE;
    else
      size = Font.SIZE_SMALL;

    if ((s & 0x4) == 0x4)
      style |= Font.STYLE_BOLD;

    if ((s & 0x2) == 0x2)
      style |= Font.STYLE_ITALIC;

    if ((s & 0x1) == 0x1)
      style |= Font.STYLE_UNDERLINED;

    this.font = Font.getFont(face, style, size);
  }

  public WrappedText setText(String text) {
    // Stores the translated result rather than the argument itself.
    this.text = ((GameEngine) App.gameEngine).translate(text, flags, null);
    // The new text needs its own breaks and line count.
    this.cachedHeight = 0;
    return this;
  }
}
