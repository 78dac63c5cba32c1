/*
 * Places an AWT component as a layout item, centred horizontally on the current line in SCAN2;
 * both passes advance by its height, so their heights agree.
 */
package fenvalio.dropsession;

import java.awt.Component;

class TextBoardComponent extends TextBoardItem
{

   Component comp;
   
   TextBoardComponent(Component c)
   {
      super();
      
      comp = c;
   }
   
   void Layout(TextBoardContext c)
   {
      if (c.Phase() == TextBoardContext.SCAN2) {
         
         comp.setLocation(
            c.X() + ( c.RemainingWidth() - comp.getSize().width ) / 2, 
            c.Y()
         );
      }
      
      c.NewLine(comp.getSize().height);
   }
}
