/*
 * Layout item that, in both passes, makes its font and colour current for the strings after it.
 */
package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Font;

class TextBoardFont extends TextBoardItem
{

   Font font;
   Color color;
   
   TextBoardFont(Font f, Color c)
   {
      super();
      
      font = f;
      color = c;
   }
   
   void Layout(TextBoardContext c)
   {
      c.SetFont(font);
      c.SetColor(color);
   }
}
