/*
 * Base of board items: Layout runs once per pass, and Draw draws nothing by default.
 */
package fenvalio.dropsession;

import java.awt.Graphics;

abstract class TextBoardItem
{
   void Draw(Graphics g)
   {
   }

   abstract void Layout(TextBoardContext c);
}
