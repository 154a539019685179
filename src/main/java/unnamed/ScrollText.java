/*
 * Lays text out into lines that fit a width and shows a window of them, in one of three modes
 * chosen at construction: 0 scrolls by keys or pointer drag, 1 turns pages, and 2 scrolls by
 * itself. setText must run before paint, which reads the lines. setText wraps the text, records
 * inline color and style tags, and works out lineHeight, contentHeight, pageStep, viewHeight and
 * the starting scrollOffset that the other methods share. paint draws the lines from scrollOffset
 * in the tagged styles, with a scrollbar when one was needed; updateScroll moves scrollOffset once
 * per call and returns true when the end is reached.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
  private int mode; // 文本模式: 0=可滚动, 1=翻页, 2=自动滚动
  private int width; // 文本区域宽度
  private int height; // 文本区域高度
  private String[] lines; // 文本行数组
  private int lineHeight; // 每行高度 (字体高度+间距)
  private int contentHeight; // 内容总高度
  private int maxLineWidth; // 单行最大宽度限制(换行用)
  private int fillColor; // 背景填充颜色
  private int highlightColor; // 高亮/标签颜色
  private int textColor; // 文本颜色
  private int flags; // 样式标志
  private int padding;
  private int lineSpacing; // 行间距
  private int scrollSpeed; // 自动滚动速度
  private int holdCount; // 按键持续计数 (连续滚动用)
  private int scrollOffset; // 当前滚动偏移量 (像素)
  private int pageStep; // 翻页/进位对齐步长
  private int[][] tagRanges; // 标签范围: [行索引, 行内偏移, 字体标志, 颜色1, 颜色2]
  private int fontSize; // 字体大小
  private int viewHeight; // 显示区域高度
  private int textWidth; // 实际文本宽度
  private boolean scrollbar; // 是否显示滚动条
  private int scrollbarColor; // 滚动条背景色
  private int scrollThumbColor; // 滚动条滑块色
  private int savedOffset; // 拖拽时保存的偏移量
  private int anchorOffset; // 拖拽锚点Y坐标
  private static int[] keyMasks = {4100, 8448, 16400, 327712}; // 上/下/左/右键码
  private int[] keys; // 方向键掩码

  public ScrollText(int mode, int width, int height, int highlightColor, int textColor, int fillColor, int flags) {
    this.scrollbarColor = -10066330;
    this.scrollThumbColor = -5592406;
    this.padding = 0;
    this.lineSpacing = 20;
    this.scrollSpeed = 1;
    this.holdCount = 0;
    this.fontSize = Font.SIZE_SMALL;
    this.keys = keyMasks;
    this.mode = mode;
    this.width = width;
    this.height = height;
    this.highlightColor = highlightColor;
    this.textColor = textColor;
    this.fillColor = fillColor;
    this.flags = flags;
    // Starts empty so that the tag loops in paint and setText work for text that has no tags.
    this.tagRanges = new int[0][];
  }

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final void setText(String text) {
    // Layout measures with this box's own font size, and the caller's font size is put back at the
    // end.
    int savedFontSize = Renderer.font.getSize();
    Renderer.setFontSize(this.fontSize);
    this.clearLines();
    // Adds two pixels of gap under each line of the font.
    this.lineHeight = Renderer.fontHeight + 2;
    Vector lineList = new Vector();
    this.maxLineWidth = this.width;
    this.scrollbar = false;
    StringBuffer lineBuffer = new StringBuffer();
    int fontStyle = 0;
    int curHighlight = this.highlightColor;
    int curTextColor = this.textColor;
    int textLength = text.length();

    for(int pos = 0; pos < textLength; ++pos) {
      // A newline or a '|' closes the current line, even when that line is empty.
      if (text.charAt(pos) != '\n' && text.charAt(pos) != '|') {
        if (text.charAt(pos) == '`') {
          // 标记: `bRRGGBB 文本色, `cRRGGBB 高亮色, `sX 字体样式
          int tagIndex = this.tagRanges.length;
          int[][] oldTags = this.tagRanges;
          this.tagRanges = new int[tagIndex + 1][];
          System.arraycopy(oldTags, 0, this.tagRanges, 0, tagIndex);
          this.tagRanges[tagIndex] = new int[5];
          this.tagRanges[tagIndex][0] = lineList.size();
          this.tagRanges[tagIndex][1] = lineBuffer.length();
          switch(text.charAt(pos + 1)) {
            case 'b':
              // Reads six hex digits after the letter and sets the top eight bits so the color is
              // opaque; pos += 7 plus the loop's step skips the whole 8-character tag, such as
              // `bFF0000.
              curTextColor = Integer.valueOf(text.substring(pos + 2, pos + 8), 16).intValue() | -16777216;
              pos += 7;
              break;
            case 'c':
              curHighlight = Integer.valueOf(text.substring(pos + 2, pos + 8), 16).intValue() | -16777216;
              pos += 7;
              break;
            case 's':
              // An unknown letter after s keeps the old style. An unknown letter right after the
              // backtick skips nothing more, so that letter is laid out as text.
              switch(text.charAt(pos + 2)) {
                case 'A':
                  fontStyle = 495;
                  break;
                case 'C':
                  fontStyle = 170;
                  break;
                case 'N':
                  fontStyle = 0;
                  break;
                case 'S':
                  fontStyle = 256;
              }

              pos += 2;
          }

          this.tagRanges[tagIndex][2] = fontStyle;
          this.tagRanges[tagIndex][3] = curHighlight;
          this.tagRanges[tagIndex][4] = curTextColor;
        } else {
          lineBuffer.append(text.charAt(pos));
          // When the new character overflows the width, it is taken back off, the line is closed,
          // and pos is stepped back so the same character starts the next line.
          if (Renderer.measureText(lineBuffer.toString()) > this.maxLineWidth) {
            lineBuffer.setLength(lineBuffer.length() - 1);
            --pos;
            lineList.addElement(lineBuffer.toString());
            lineBuffer.setLength(0);
          }
        }
      } else {
        lineList.addElement(lineBuffer.toString());
        lineBuffer.setLength(0);
      }

      // The last character flushes whatever is left; if that character was a newline, this adds an
      // empty final line.
      if (pos == textLength - 1) {
        lineList.addElement(lineBuffer.toString());
      }

      // 超出高度时预留滚动条宽度并重新排版
      int totalHeight;
      // Only mode 0 without flag 4 gets a scrollbar. Once set, pos = -1 restarts wrapping at 0, 5
      // pixels narrower to leave room for the bar, with the tags and style of the first pass
      // dropped. Because scrollbar stays true, this re-layout happens at most once.
      if (this.mode == 0 && !this.scrollbar && (this.flags & 4) == 0 && ((totalHeight = lineList.size() * this.lineHeight) > this.height || totalHeight == this.height && pos < textLength - 1)) {
        this.scrollbar = true;
        pos = -1;
        this.maxLineWidth = this.width - 5;
        lineList.removeAllElements();
        lineBuffer.setLength(0);
        this.tagRanges = new int[0][];
        fontStyle = 0;
        curHighlight = this.highlightColor;
        curTextColor = this.textColor;
      }
    }

    this.lines = new String[lineList.size()];
    lineList.copyInto(this.lines);
    // Counts whole lines: for example, 20 lines at 14 pixels give 280.
    this.contentHeight = this.lines.length * this.lineHeight;
    // Flag 1 shrinks the box to its widest line, plus 5 pixels for a scrollbar; maxLineWidth then
    // also becomes that width and bounds the clip in paint.
    if ((this.flags & 1) != 0) {
      this.maxLineWidth = 0;

      for(int lineIndex = 0; lineIndex < this.lines.length; ++lineIndex) {
        int lineWidth;
        if ((lineWidth = Renderer.measureText(this.lines[lineIndex])) > this.maxLineWidth) {
          this.maxLineWidth = lineWidth;
        }
      }

      this.textWidth = this.maxLineWidth;
      if (this.scrollbar) {
        this.textWidth += 5;
      }
    } else {
      this.textWidth = this.width;
    }

    // Flag 4 makes the view the full content, so there is nothing to scroll and one page is the
    // whole text.
    if ((this.flags & 4) != 0) {
      this.viewHeight = this.contentHeight;
      this.pageStep = this.contentHeight;
    } else {
      // A page is the height rounded down to whole lines: a height of 160 with 14-pixel lines
      // gives 11 lines, or 154 pixels.
      this.pageStep = this.height / this.lineHeight * this.lineHeight;
      if ((this.flags & 2) != 0) {
        // Flag 2 fits the box to short text, or to a whole number of lines when the text is longer
        // than the height.
        this.viewHeight = this.contentHeight <= this.height ? this.contentHeight : this.pageStep;
      } else {
        this.viewHeight = this.height;
      }
    }

    // Mode 2 starts one view below the top, so the text scrolls up into sight from the bottom.
    this.scrollOffset = this.mode == 2 ? -this.viewHeight : 0;
    Renderer.setFontSize(savedFontSize);
  }

  public final void clearLines() {
    // Acts only when text has been set; emptying tagRanges means the next setText starts with no
    // old tags.
    if (this.lines != null) {
      this.tagRanges = null;
      this.tagRanges = new int[0][];
      this.lines = null;
    }
  }

  public final void paint(Graphics graphics, int x, int y, int areaWidth, int areaHeight, int anchor) {
    // Anchoring uses the sizes found by setText. The clip uses maxLineWidth, so the scrollbar
    // column stays outside it.
    x = Renderer.alignX(this.textWidth, x, areaWidth, anchor);
    y = Renderer.alignY(this.viewHeight, y, areaHeight, anchor);
    Renderer.fillRect(graphics, x, y, this.textWidth, this.viewHeight, this.fillColor);
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.clipRect(x, y, this.maxLineWidth, this.viewHeight);
    int firstLine;
    int lineY;
    if (this.mode == 2 && this.scrollOffset < 0) {
      firstLine = 0;
      lineY = -this.scrollOffset;
    } else {
      firstLine = this.scrollOffset / this.lineHeight;
      lineY = -this.scrollOffset % this.lineHeight;
    }

    int visibleHeight;
    // Page mode stops drawing at the last whole line of a page, so the next page's first line
    // never shows in part.
    if (this.mode == 1) {
      visibleHeight = this.pageStep;
    } else {
      visibleHeight = this.viewHeight;
    }

    int savedFontSize = Renderer.font.getSize();
    Renderer.setFontSize(this.fontSize);
    int fontStyle = 0;
    int curHighlight = this.highlightColor;
    int curTextColor = this.textColor;

    int tagIndex;
    // Finds the last tag on a line above firstLine to restore the style in force there; tagIndex
    // ends on that tag, or at -1 when there is none, and the step after the loop moves it to the
    // first tag still to apply.
    for(tagIndex = this.tagRanges.length - 1; tagIndex >= 0; --tagIndex) {
      if (this.tagRanges[tagIndex][0] < firstLine) {
        fontStyle = this.tagRanges[tagIndex][2];
        curHighlight = this.tagRanges[tagIndex][3];
        curTextColor = this.tagRanges[tagIndex][4];
        break;
      }
    }

    ++tagIndex;

    for(int line = firstLine; line < this.lines.length && lineY < visibleHeight; ++line) {
      int segmentStart = 0;

      int drawX = x;
      // Each tag on this line closes the segment before it, drawn in the old style, then switches
      // style for the rest. tagIndex moves along so the next line's search begins at the last tag
      // used.
      for(int tag = tagIndex; tag < this.tagRanges.length; ++tag) {
        if (this.tagRanges[tag][0] == line) {
          String segment = this.lines[line].substring(segmentStart, this.tagRanges[tag][1]);
          segmentStart = this.tagRanges[tag][1];
          tagIndex = tag;
          Renderer.drawText(graphics, segment, curHighlight, curTextColor, drawX, y + lineY, this.maxLineWidth, Renderer.fontHeight, fontStyle, this.lineSpacing);
          drawX += Renderer.measureText(segment);
          fontStyle = this.tagRanges[tag][2];
          curHighlight = this.tagRanges[tag][3];
          curTextColor = this.tagRanges[tag][4];
        }
      }

      String lineText = this.lines[line];
      int lineLength = lineText.length();
      Renderer.drawText(graphics, lineText.substring(segmentStart, lineLength), curHighlight, curTextColor, drawX, y + lineY, this.maxLineWidth, Renderer.fontHeight, fontStyle, this.lineSpacing);
      lineY += this.lineHeight;
    }

    Renderer.setFontSize(savedFontSize);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    if (this.scrollbar) {
      // The scrollbar column holds a 5-pixel box at each end and the track between them, which
      // starts 4 pixels below the top box's start and is 8 pixels shorter than the view.
      int barX = x + this.textWidth - 5;
      int trackTop = y + (5 - 1);
      int trackHeight = this.viewHeight - 8;
      Renderer.fillBox(graphics, barX, y, 5, 5, 1, this.scrollbarColor);
      Renderer.fillBox(graphics, barX, y + this.viewHeight - 5, 5, 5, 1, this.scrollbarColor);
      Renderer.fillBox(graphics, barX, trackTop, 5, trackHeight, 1, this.scrollbarColor);
      int thumbHeight;
      // The thumb length is the track's inner length scaled by the visible share of the content,
      // with a minimum of 1: a 152-pixel track with a view of 160 and content of 320 gives
      // 150*160/320 = 75.
      if ((thumbHeight = (trackHeight - 2) * this.viewHeight / this.contentHeight) <= 0) {
        thumbHeight = 1;
      }

      // Scales scrollOffset over its full range: at offset 160 in that example, the thumb offset
      // is 75*160/160 + 1 = 76, the bottom of the track.
      int thumbOffset = (trackHeight - 2 - thumbHeight) * this.scrollOffset / (this.contentHeight - this.viewHeight) + 1;
      // These single pixels draw a small arrow in each end box.
      Renderer.fillRect(graphics, barX + 2, y + 1, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 1, y + 2, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 3, y + 2, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 2, y + this.viewHeight - 2, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 1, y + this.viewHeight - 3, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 3, y + this.viewHeight - 3, 1, 1, this.scrollThumbColor);
      Renderer.fillRect(graphics, barX + 1, trackTop + thumbOffset, 3, thumbHeight, this.scrollThumbColor);
    }
  }

  public final boolean updateScroll() {
    // No text counts as already finished.
    if (this.lines != null && this.lines.length != 0) {
      switch(this.mode) {
        case 0:
          // On a press, the pointer's y and the offset are saved; while the pointer is held,
          // dragging it up by n pixels scrolls down by n.
          if (ImageBank.isPressed(134217728)) {
            this.anchorOffset = ImageBank.lastPointerY;
            this.savedOffset = this.scrollOffset;
          } else if (ImageBank.isHeld(134217728)) {
            this.scrollOffset = -ImageBank.lastPointerY + this.anchorOffset + this.savedOffset;
          }

          // A key acts on the call in which it is pressed and, once holdCount is above 5, on every
          // call while held; only the first matching direction acts.
          if (this.holdCount > 5 && ImageBank.isHeld(this.keys[0]) || ImageBank.isPressed(this.keys[0])) {
            this.scrollOffset -= this.lineHeight;
          } else if (this.holdCount > 5 && ImageBank.isHeld(this.keys[1]) || ImageBank.isPressed(this.keys[1])) {
            this.scrollOffset += this.lineHeight;
          } else if (this.holdCount > 5 && ImageBank.isHeld(this.keys[2]) || ImageBank.isPressed(this.keys[2])) {
            this.scrollOffset -= this.pageStep;
          } else if (this.holdCount > 5 && ImageBank.isHeld(this.keys[3]) || ImageBank.isPressed(this.keys[3])) {
            // Paging forward when already at the end finishes the box instead of moving.
            if (this.scrollOffset >= this.contentHeight - this.viewHeight) {
              return true;
            }

            this.scrollOffset += this.pageStep;
          }

          if (ImageBank.isHeld(this.keys[0] | this.keys[1] | this.keys[2] | this.keys[3])) {
            ++this.holdCount;
          } else {
            this.holdCount = 0;
          }

          // Clamps to the last full view and then to 0; because of that order, content shorter
          // than the view ends at 0.
          if (this.scrollOffset + this.viewHeight > this.contentHeight) {
            this.scrollOffset = this.contentHeight - this.viewHeight;
          }

          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }
          break;
        case 1:
          if (ImageBank.isPressed(this.keys[3] | 134217728)) {
            // Example: with content of 308 and a page of 154, the first press moves to 154, and
            // the next press finds 308 not below the content height and finishes.
            if (this.scrollOffset + this.pageStep < this.contentHeight) {
              this.scrollOffset += this.pageStep;
            } else {
              return true;
            }
          }
          break;
        case 2:
          // Moves scrollSpeed pixels per call, or four times that while down is held.
          if (ImageBank.isHeld(this.keys[1])) {
            this.scrollOffset += this.scrollSpeed << 2;
          } else {
            this.scrollOffset += this.scrollSpeed;
          }

          // Done once the last line has left the top; the offset is rewound to the starting
          // position, so the box can be played again.
          if (this.scrollOffset >= this.contentHeight) {
            this.scrollOffset = -this.viewHeight;
            return true;
          }
      }

      return false;
    } else {
      return true;
    }
  }
}
