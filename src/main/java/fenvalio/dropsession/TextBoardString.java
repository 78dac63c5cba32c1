/*
 * Word-wraps a text into lines for the board and draws them. SCAN1 takes the current font and
 * colour, splits the text at whitespace and fills each line with as many words as fit the box
 * width, recording each line's x and font size. SCAN2 then sets each line's baseline, and Draw
 * renders the lines.
 */
package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

class TextBoardString extends TextBoardItem
{
   
   /**
    * Used as a multiplier in x = X + align * (free width) / 2: with 100 spare pixels, LEFT adds 0,
    * CENTRE 50 and RIGHT 100.
    */
   public final static int
      LEFT = 0,
      CENTRE = 1,
      RIGHT = 2;
   
   String text;
   int align;
   
   Font font;
   Color color;
   
   /**
    * One LineXY per wrapped line, rebuilt on every SCAN1.
    */
   Vector lines;
   FontMetrics fontMetrics;
   
   TextBoardString(String t)
   {
      this(t, CENTRE);
   }
   
   TextBoardString(String t, int a)
   {
      super();
      
      text = t;
      align = a;
               
   }
   
   void Draw(Graphics g)
   {
      g.setColor(color);
      
      for (int i = 0; i < lines.size(); i++) {
         LineXY lxy = (LineXY) lines.elementAt(i);   
         
         g.setFont(new Font(
            font.getName(), font.getStyle(), lxy.size
         ));
         
         g.drawString(lxy.text, lxy.x, lxy.y);
      }
   }
         
   void Layout(TextBoardContext c)
   {
            
      switch (c.Phase()) {
         case TextBoardContext.SCAN1:
            LayoutScan1(c);
            break;
            
         case TextBoardContext.SCAN2:
            LayoutScan2(c);
            break;
      }
   }
   
   private void LayoutScan1(TextBoardContext c)
   // breaks the string up in lines
   {
      font = c.Font();
      color = c.Color();
      
      lines = new Vector(3);
      
      StringTokenizer st =
         new StringTokenizer(text);
      
      // Text with no words yields no lines and takes no height.
      String word = NextWord(st);
      while (word != null) {
         
      // append words to current line until too wide
         String line = word;
      
         c.Graphics().setFont(font);
         FontMetrics fm = c.Graphics().getFontMetrics();
         
         int nowFontSize = font.getSize();
      
         // A single word wider than the box is shrunk one point at a time down to size 6 and given
         // a line of its own; at size 6 it is kept even if it is still too wide.
         if (fm.stringWidth(line)
               > c.RemainingWidth()) {
         /* first word is too wide for the current font:
            shrink the font until it fits or reaches size 6 */
            do {
               nowFontSize--;
               c.Graphics().setFont(new Font(
                  font.getName(), 
                  font.getStyle(),
                  nowFontSize
               ));
               fm = c.Graphics().getFontMetrics();
               
            } while (
               (nowFontSize > 6)
               && (fm.stringWidth(line) > c.RemainingWidth())
            );
            
            word = NextWord(st);
         
         } else {      
            
         // add words until too wide
            String prevLine = line;
            
            // Appends words while the line fits. The word that overflows is left off this line but
            // stays in word, so it opens the next line.
            while (fm.stringWidth(line) <= c.RemainingWidth()) {
            
               prevLine = line;
            
               word = NextWord(st);
               if (word == null) 
                  break;            
               line = prevLine + " " + word;            
            }
            
            if (fm.stringWidth(line) > c.RemainingWidth()) {
               line = prevLine;
            }
         
         }
      
         lines.addElement( new LineXY(
            line, 
            c.X() + align 
               * (c.RemainingWidth() - fm.stringWidth(line)) / 2, 
            nowFontSize
         ) );
      
         // NewLine resets x, so every line gets the full box width.
         c.NewLine(fm.getHeight());
      
      }
   }
   
   private void LayoutScan2(TextBoardContext c)
   {
      for (int i = 0; i < lines.size(); i++) {
         LineXY lxy = (LineXY) lines.elementAt(i);   
         
         c.Graphics().setFont(new Font(
            font.getName(), font.getStyle(), lxy.size
         ));
         FontMetrics fm = c.Graphics().getFontMetrics();
         
         // drawString places text by its baseline, so the ascent is added to the line top. Using
         // the SCAN1 font size keeps each line's height equal to the height SCAN1 summed.
         lxy.y = c.Y() + fm.getAscent();
         
         c.NewLine(fm.getHeight());
      }
   }
         
   private String NextWord(StringTokenizer s)
   {
      return s.hasMoreTokens() ? s.nextToken() : null;
   }
   
}
