/*
 * Vertical gap item, either a fixed pixel height or a weight that SCAN1 registers and SCAN2 turns
 * into a share of the leftover height.
 */
package fenvalio.dropsession;

class TextBoardSpace extends TextBoardItem
{

   float weight;
   int height;
   
   TextBoardSpace(float w)
   {
      super();
      
      weight = w;
      height = 0;
   }
   
   TextBoardSpace(int h)
   {
      super();
      
      Assert.Check(h > 0);
      height = h;
   }
   
   void Layout(TextBoardContext c)
   {
      // The weight constructor leaves height at 0, which selects the weighted branch.
      if (height > 0) {
         c.NewLine(height);
      } else {
         
         switch (c.Phase()) {
            case TextBoardContext.SCAN1:
               c.RegisterWeight(weight);
               break;
         
            case TextBoardContext.SCAN2:
               c.NewLine( c.WeightToHeight(weight) );
               break;
         }

      }
   }
}
