/*
 * Splits a string into lines that fit a width, then paints the lines from firstLine inside a
 * clipped box and restores the caller's clip afterwards. layoutText must run before painting or
 * scrolling, since it sets the box, the font, the lines and the scroll limits lineCount and
 * maxFirstLine. In VERTICAL and PAGINATED modes, paint reveals the text over successive calls,
 * tracked by revealedWidth and revealedHeight, and draws the whole page once both reach the box
 * size. Other modes draw the page at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
  private int originX;
  private int originY;
  private int width;
  public int height;
  private String text;
  private int firstLine = 0;
  /**
   * After layout, this holds the index of the last line rather than the number of lines.
   */
  private int lineCount;
  private int lineGap;
  private Vector lines;
  private int lineHeight;
  /**
   * Highest firstLine that still fills the box: the total lines minus the lines that fit, never
   * below 0.
   */
  private int maxFirstLine = 0;

  private boolean dirty = false;

  private Font font;
  public int color;
  public int align = 0;

  private byte mode = 0;
  private boolean wrap = false;

  /**
   * Width uncovered on the line being revealed, and height of the fully revealed lines; when both
   * equal the box size, the reveal is done.
   */
  private int revealedWidth = 0;
  private int revealedHeight = 0;

  public final void scrollDown() {
    switch (mode) {
      case VERTICAL:
      case PAGINATED:
        if (!isAtEnd()) {
          firstLine++;
          dirty = true;
        }
        // In the reveal modes, a scroll restarts the uncovering of the current line from zero
        // width.
        if (dirty) {
          if (revealedHeight < 0) {
            revealedHeight = 0;
          }
          revealedWidth = 0;
        }
        break;
      default:
        if (!isAtEnd()) {
          firstLine++;
          dirty = true;
        }
    }
  }

  public final void scrollUp() {
    if (canScrollUp()) {
      firstLine--;
      dirty = true;
    }
  }

  public final boolean canScrollUp() {
    if (firstLine > 0) {
      return true;
    }
    return false;
  }

  public final boolean canScrollDown() {
    if (isAtEnd()) {
      return false;
    } else {
      return true;
    }
  }

  public final void reset() {
    this.text = null;
    this.lines = null;
    this.mode = 0;
    this.revealedWidth = 0;
    this.revealedHeight = 0;
  }

  public final Vector layoutText(String string, Font font, int x, int y, int width, int height, int space) {
    this.reset();
    this.text = string;
    this.firstLine = 0;
    this.originX = x;
    this.originY = y;
    this.width = width;
    this.height = height;

    this.lineGap = space;
    this.font = font;
    this.lineHeight = font.getHeight();

    this.lineCount = 0;
    this.lines = new Vector(5, 2);
    int start = 0;
    char tester;
    // A line ends at a newline, which is dropped, or when the text through character i reaches the
    // width, in which case character i begins the next line. Example: a, b, newline, c, d gives
    // the lines "ab" and "cd". A trailing newline adds an empty last line, and an empty string
    // gives no lines.
    for (int i = 0; i < this.text.length(); i++) {
      if ((tester = this.text.charAt(i)) == '\n'
          || font.stringWidth(this.text.substring(start, i + 1)) >= this.width) {
        this.lines.addElement(this.text.substring(start, i));
        start = (tester == '\n' ? i + 1 : i);
        this.lineCount++;
      }
      if (i == this.text.length() - 1) {
        this.lines.addElement(this.text.substring(start, i + 1));
        this.lineCount++;
      }
    }
    // Example: 2 lines leave lineCount at 1; with height 40 and a line height plus space of 20,
    // two lines fit and maxFirstLine is 1 - 2 + 1 = 0.
    this.lineCount -= 1;
    this.maxFirstLine = this.lineCount - height / (lineHeight + space) + 1;
    if (this.maxFirstLine < 0) {
      this.maxFirstLine = 0;
    }
    return this.lines;
  }

  public final void paint(Graphics g) {
    if (this.text == null) return;

    int preClipX = g.getClipX();
    int preClipY = g.getClipY();
    int preClipWidth = g.getClipWidth();
    int preClipHeight = g.getClipHeight();
    switch (mode) {
      case VERTICAL:
      case PAGINATED:
        paintAnimated(g);
        break;

      default:
        paintPage(g);
        break;
    }

    g.setClip(preClipX, preClipY, preClipWidth, preClipHeight);
    // dirty is cleared once the change has been painted.
    dirty = false;
  }

  private void paintPage(Graphics g) {
    g.setClip(this.originX, this.originY, this.width, this.height);
    g.setColor(this.color);
    g.setFont(this.font);
    for (int line = firstLine; line < this.lines.size(); line++) {
      paintLine(g, (String) this.lines.elementAt(line), line);
    }
  }

  public final void setOrigin(int x, int y) {
    originX = x;
    originY = y;
  }

  private void paintAnimated(Graphics g) {
    int start = firstLine;
    if (this.revealedWidth == this.width && this.revealedHeight == this.height) {
      paintPage(g);
    } else {
      // Fully revealed lines are redrawn first, clipped to revealedHeight; start ends at the line
      // being revealed.
      if (revealedHeight != this.height && revealedHeight != 0) {
        g.setClip(this.originX, this.originY, this.width, this.revealedHeight);
        g.setColor(this.color);
        g.setFont(this.font);
        for (start = firstLine; start < this.lines.size()
            && (start - firstLine) * (lineHeight + lineGap) < this.revealedHeight; start++) {
          paintLine(g, (String) this.lines.elementAt(start), start);
        }
      }
      int deltaW;
      // VERTICAL uncovers one wide glyph width per paint, while PAGINATED uncovers the whole line
      // in one paint.
      if (mode == VERTICAL) {
        deltaW = font.stringWidth("九");
      } else {
        deltaW = width;
      }
      // the line being revealed is clipped to the width uncovered so far
      if (revealedWidth != width && start < this.lines.size()) {
        int reveal = this.height - this.revealedHeight;
        g.setClip(this.originX, this.originY + this.revealedHeight, this.revealedWidth, reveal < lineHeight ? lineHeight
            : reveal);

        g.setColor(this.color);
        g.setFont(this.font);
        String str = (String) this.lines.elementAt(start);
        switch (align) {
          case 1:
            g.drawString(str, this.originX + this.width, this.originY + this.revealedHeight, Graphics.TOP | Graphics.RIGHT);
            break;
          case 2:
            g.drawString(str, this.originX + (this.width >> 1), this.originY + this.revealedHeight, Graphics.TOP
                | Graphics.HCENTER);
            break;
          default:
            g.drawString(str, this.originX, this.originY + this.revealedHeight, Graphics.LEFT | Graphics.TOP);
            break;
        }

        revealedWidth += deltaW;
        // Once a line is complete, the last line ends the reveal. If the box has room for two more
        // line heights, the reveal moves down a line; otherwise scrollDown is called when wrap is
        // set.
        if (revealedWidth >= width) {
          if (start + 1 == lines.size()) {
            revealedWidth = width;
            revealedHeight = height;
            return;
          }
          if (revealedHeight + (lineHeight + lineGap) * 2 <= height) {
            revealedHeight += (lineHeight + lineGap);
            revealedWidth = 0;
          } else if (wrap) {
            scrollDown();
          }
        }
      }
    }

  }

  private void paintLine(Graphics g, String str, int index) {
    // Lines are stacked from originY by their distance from firstLine.
    int lineY = this.originY + (index - firstLine) * (lineHeight + lineGap);
    switch (align) {
      case 1:
        g.drawString(str, this.originX + this.width, lineY, Graphics.TOP | Graphics.RIGHT);
        break;
      case 2:
        g.drawString(str, this.originX + (this.width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);

        break;
      default:
        g.drawString(str, this.originX, lineY, Graphics.LEFT | Graphics.TOP);
        break;
    }

  }

  public static final byte VERTICAL = 1;
  public static final byte PAGINATED = VERTICAL << 1;

  public final void setMode(byte mode) {
    this.mode = mode;
    switch (mode) {
      case VERTICAL:
      case PAGINATED:
        this.revealedWidth = 0;
        this.revealedHeight = 0;
        break;
    }
  }

  private boolean isAtEnd() {
    // Scrolling stops at whichever limit comes first: the last line index or maxFirstLine.
    if (firstLine < lineCount && firstLine < maxFirstLine) {
      return false;
    } else {
      return true;
    }
  }

}
