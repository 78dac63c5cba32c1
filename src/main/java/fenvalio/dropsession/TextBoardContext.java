package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Layout cursor for one pass over the items: x and y are offsets inside the box that starts at x0,
 * y0.
 */
class TextBoardContext {

   public final static int
      SCAN1 = 0, SCAN2 = 1;
   
   private final static int
      LEADING_SPACE = 2;
   
   int x, y;
   int x0, y0, width, height;
   
   Graphics graphics;
   
   Font font;
   Color color;
   
   /**
    * -1 until SetPhase is called, so calls made before any phase fail the phase checks.
    */
   int phase = -1;
   float weightUnit;
   float sumWeight;
   
   TextBoardContext(
         Graphics g, int _x0, int _y0, int _width, int _height)
   {
      graphics = g;
      x0 = _x0;
      y0 = _y0;
      width = _width;
      height = _height;
   }
   
   final Color Color()
   {
      return color;
   }
   
   final Font Font()
   {
      return font;
   }
   
   final Graphics Graphics()
   {
      return graphics;
   }
   
   /* adds 'height' to Y,
   resets X to the left
   */
   void NewLine(int height)
   {                  
      x = 0;
      y += height + LEADING_SPACE;
   }
   
   final int Phase()
   {
      return phase;
   }
   
   void RegisterWeight(float weight)
   // adds 'weight' to sumWeight during SCAN1
   {
      Assert.Check(phase == SCAN1);
      
      sumWeight += weight;
   }
   
   final int RemainingWidth()
   // return the horizontal space left in the box.
   {
      return width - x;
   }
   
   void SetColor(Color _color)
   {
      color = _color;
   }
   
   void SetFont(Font _font)
   {
      font = _font;
   }
   
   /**
    * Resets the cursor to the top-left for each pass.
    */
   void SetPhase(int _phase)
   /* calling SetPhase() resets the context
   one must always set the phase to SCAN1 first
   */
   {
      switch (_phase) {
         case SCAN1:
            sumWeight = 0;
            break;
         
         case SCAN2:
            Assert.Check(phase == SCAN1);
            // Weighted spaces must total more than 0.05, or the division below would be near zero.
            Assert.Check(sumWeight > 0.05);
            
            // Height left after SCAN1 is shared by weight: 100 pixels left and weights summing to
            // 2.0 give 50 pixels per unit. It can go negative if fixed items overflow the box.
            weightUnit = (height - y) / sumWeight;
            break;
         
         default:
            Assert.Check(false);
      }
      
      phase = _phase;
      x = 0;
      y = 0;      
   }
   
   int WeightToHeight(float weight)
   {
      Assert.Check(phase == SCAN2);
      
      return Math.round(weight * weightUnit);
   }
   
   final int X()
   // return the left X coordinate to place the next item.
   // only valid if RemainingWidth() > 0.
   {
      return x0 + x; 
   }
   
   final int Y()
   // return the top Y coordinate to place the next item.
   {
      return y0 + y; 
   }
   
}
