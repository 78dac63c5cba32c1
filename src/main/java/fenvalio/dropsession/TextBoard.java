/*
 * Shows full-panel message screens built from a list of layout items. Each Show method clears the
 * board, then appends spaces, font switches, strings and a wrapped button in display order, then
 * lays them out. Layout runs every item through a TextBoardContext twice. The first pass measures
 * the items and sums the weights of the flexible spaces; the second places the items, sharing out
 * the leftover height by weight. paint draws the items in the same order, the board lays itself
 * out again on each invalidate() once a Show method has run, and enabling or disabling the board
 * does the same to its current button.
 */
package fenvalio.dropsession;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.util.Vector;

class TextBoard extends Panel
{

   /**
    * Type codes accepted by ShowEndMessage.
    */
   public static final int ENDMSG_TUTORIAL = 0;
   public static final int ENDMSG_REALEND = 1;

   /**
    * Shared font items, indexed by the constants below. Adding one to the list makes the strings
    * after it use that font and colour, and since the context starts with no font, each Show adds
    * one before its first string.
    */
   private static final TextBoardFont font[] = {
      new TextBoardFont(
         new Font("SansSerif", Font.PLAIN, 12), Color.black
      ),  
      new TextBoardFont(
         new Font("SansSerif", Font.BOLD, 32), Color.black
      ),  
      new TextBoardFont(
         new Font("SansSerif", Font.BOLD, 24), Color.black
      ),  
      new TextBoardFont(
         new Font("Monospaced", Font.PLAIN, 14), Color.black
      ),
      new TextBoardFont(
         new Font("Serif", Font.PLAIN, 20), Color.black
      )
   };
  
   /**
    * Indexes into font; they must stay in step with the array order.
    */
   private static final int
      NORMAL = 0,
      HEADER1 = 1,
      HEADER2 = 2, 
      CODE = 3,
      PUZZLE_CODE = 4;

   /**
    * TextBoardItem objects in display order; both layout passes and paint walk the list front to
    * back.
    */
   Vector items;
   
   /**
    * Receives the action events of every button the Show methods create; the action command tells
    * which screen the click came from.
    */
   ActionListener actionListener;

   /**
    * Set once a Show method has filled the board and asked for its layout, so invalidate() does
    * not lay out a board that was just cleared, but does lay out one that had no Graphics yet.
    */
   boolean layoutDone;
   /**
    * The button of the current screen, or null after Clear; setEnabled passes the enabled state on
    * to it.
    */
   Button button;   
   
   TextBoard(ActionListener al)
   {
      super();
      
      actionListener = al;
      
      // No layout manager: the Show methods set the button's size and TextBoardComponent sets its
      // location.
      setLayout(null);
      
      items = new Vector(10);
      // Starts empty and disabled until a Show method fills the board and the caller enables it.
      Clear();
      
      setBackground(Color.lightGray);
   }
      
   private void Add(TextBoardItem item)
   {  
      items.addElement(item);
   }
   
   /**
    * Empties the board by removing the AWT children and the items, then disables it.
    * setEnabled(false) runs while button still holds the old button, so that button is disabled
    * before it is dropped.
    */
   private void Clear()
   {
      layoutDone = false;
            
      removeAll();
      items.removeAllElements();
      
      setEnabled(false);
      button = null;
   }
   
   Button GetButton()
   {
      return button;
   }
   
   private void Layout()
   {
      Graphics g = getGraphics();
      
      // Before the panel is displayed there is no Graphics; layoutDone is set all the same, so
      // the invalidate() that comes when the panel is shown and sized lays it out.
      if (g == null) {
         // not yet initialized
         layoutDone = true;
         return;
      }
      
      // The layout box is the panel inset by 10 pixels on every side, so for a 300 by 200 panel
      // the items fill 280 by 180 starting at (10, 10).
      TextBoardContext ctxt = new TextBoardContext(
         g, 10, 10, getSize().width - 20, getSize().height - 20
      );
      g.dispose();      
      
      // In SCAN1 every item measures itself and the weighted spaces register their weights.
      // Entering SCAN2 divides the leftover height by the weight total: with 60 free pixels and
      // weights summing to 1.2, a 0.5 space gets 25 pixels. SetPhase asserts the total exceeds
      // 0.05, so each screen needs at least one weighted TextBoardSpace.
      for (int phase = TextBoardContext.SCAN1; 
            phase <= TextBoardContext.SCAN2; phase++) {
         ctxt.SetPhase(phase);
      
         for (int i = 0; i < items.size(); i++) {
            TextBoardItem it = (TextBoardItem) items.elementAt(i);   
         
            it.Layout(ctxt);
         }
      }
      
      layoutDone = true;
   }
      
   /**
    * Picks the end screen by type; setId, totalRotations and finalCode are used only for
    * ENDMSG_REALEND, and an unknown type fails the assertion.
    */
   void ShowEndMessage(int type, 
         String setId, int totalRotations, String finalCode)
   {
      switch (type) {
         case ENDMSG_TUTORIAL:
            ShowTutorialFinished();
            break;
         
         case ENDMSG_REALEND:
            ShowPuzzleSetFinished(
               setId, totalRotations, finalCode
            );
            break;
         
         default:
            Assert.Check(false);
      }
   }
   
   /**
    * Builds the start screen, whose button starts disabled with a waiting label and the command
    * "next puzzle".
    */
   void ShowIntroText(boolean firstLoad)
   {
      Clear();
      
      Add( new TextBoardSpace(0.1f) );
      Add( font[HEADER1] );
      Add( new TextBoardString("DROPSESSION") );
      Add( font[NORMAL] );
      Add( new TextBoardString("version 1.01") );
      // An int argument selects the fixed-pixel constructor, so this is a 30 pixel gap, not a
      // weight.
      Add( new TextBoardSpace(30) );
      Add( new TextBoardString("concept, puzzles, program and graphics:") );
      Add( font[HEADER1] );
      Add( new TextBoardString("Puzzlemaker Software") );
      Add( font[CODE] );
      Add( new TextBoardString("contact@puzzlemaker.example") );
      Add( font[NORMAL] );
      Add( new TextBoardSpace(0.5f) );
      Add( new TextBoardString("Dropsession homepage:") );
      Add( font[CODE] );
      Add( new TextBoardString("http://www.puzzlemaker.example/ds") );
      Add( font[NORMAL] );
      Add( new TextBoardSpace(0.5f) );
      
      button = new Button("Please wait");
      button.setActionCommand("next puzzle");
      button.addActionListener( actionListener );
      button.setEnabled( false );
      // The button must be a child of the panel to be shown. Its size must be set before Layout,
      // because TextBoardComponent centres it by its width and advances by its height in both
      // passes.
      add(button);
      button.setSize( 
         button.getPreferredSize().width + 20, 
         button.getPreferredSize().height + 8
      );
      Add( new TextBoardComponent(button) );
      Add( new TextBoardSpace(0.1f) );
      
      Layout();
   }
   
   /**
    * End screen of a finished set; its button sends the command "goto HOF".
    */
   private void ShowPuzzleSetFinished(
           String setId, int totalRotations, String finalCode)
   {
      Clear();
      
      Add( new TextBoardSpace(0.2f) );
      Add( font[HEADER2] );
      Add( new TextBoardString("Congratulations, Dropsession Puzzle Hero!") );
      Add( new TextBoardSpace(0.5f) );
      Add( font[NORMAL] );
      // Left-aligned, so the wrapped lines start at the left edge of the box instead of being
      // centred.
      Add( new TextBoardString(
         "Yes, that is your new title. You deserve it. You finished Puzzle Set"
         + " \"" + setId + "\" (in a total of " +
         totalRotations + " rotations). Few mortals have ever gotten this far.",
         TextBoardString.LEFT
      ) );
      Add( new TextBoardSpace(0.2f) );
      Add( new TextBoardString("Your final code is:") );
      Add( font[PUZZLE_CODE] );
      Add( new TextBoardString(finalCode) );
      Add( font[NORMAL] );
      Add( new TextBoardString("Write this code down NOW!!!") );
      Add( new TextBoardSpace(0.5f) );
      Add( new TextBoardString(
         "Next to your title, you have earned yourself a place in the "
         + "Hall Of Fame. The button below takes you to the form "
         + "where you can fill in your details. Do not forget to take the "
         + "above code with you!",
         TextBoardString.LEFT
      ) );
      Add( new TextBoardSpace(0.2f) );
      
      button = new Button("Enter the Hall Of Fame");
      button.setActionCommand("goto HOF");
      button.addActionListener( actionListener );
      add(button);
      button.setSize( 
         button.getPreferredSize().width + 20, 
         button.getPreferredSize().height + 8
      );
      Add( new TextBoardComponent(button) );
      Add( new TextBoardSpace(0.2f) );
      
      Layout();
   }
   
   /**
    * Screen shown after a puzzle is solved; its OK button sends "clear text". Clear leaves the
    * panel disabled, and enabling the board later enables this button and gives it focus.
    */
   void ShowPuzzleSolved(int rotations, String newCode)
   {
      Clear();
      
      Add( new TextBoardSpace(0.2f) );
      Add( font[HEADER1] );
      Add( new TextBoardString("Puzzle Solved!") );
      Add( new TextBoardSpace(0.2f) );
      Add( font[NORMAL] );
      Add( new TextBoardString("in " + rotations + " rotations") );
      Add( new TextBoardSpace(0.5f) );
      Add( new TextBoardString("Your new code is:") );
      Add( font[PUZZLE_CODE] );
      Add( new TextBoardString(newCode) );
      Add( new TextBoardSpace(0.5f) );
      Add( font[NORMAL] );
      Add( new TextBoardString(
         "Choose \"Next\" at any time to go to the next puzzle. " +
         "If you want, you can still try to find a shorter solution for this one.",
         TextBoardString.LEFT
      ) );
      
      Add( new TextBoardSpace(0.2f) );
      
      button = new Button("OK");
      button.setActionCommand("clear text");
      button.addActionListener( actionListener );
      add(button);
      // Padding of 50 instead of 20 gives the short label a wider button.
      button.setSize( 
         button.getPreferredSize().width + 50, 
         button.getPreferredSize().height + 8
      );
      Add( new TextBoardComponent(button) );
      Add( new TextBoardSpace(0.2f) );
      
      Layout();
   }
   
   /**
    * Closing screen of the introduction; its button sends "first puzzle".
    */
   private void ShowTutorialFinished()
   {
      Clear();
      
      Add( new TextBoardSpace(0.2f) );
      Add( font[HEADER2] );
      Add( new TextBoardString("End of Introduction") );
      Add( new TextBoardSpace(0.5f) );
      Add( font[NORMAL] );
      Add( new TextBoardString(
         "That's it for this short introduction to Dropsession. " +
         "Hopefully, it did not take you too long.",
         TextBoardString.LEFT
      ) );
      Add( new TextBoardSpace(0.2f) );
      Add( new TextBoardString(
         "You now know all the actions you need to know to solve the " +
         "Dropsession puzzles. So, what more is there to these so-called " +
         "puzzles? They cannot be that hard, right?",
         TextBoardString.LEFT
      ) );
      Add( new TextBoardSpace(0.2f) );
      Add( new TextBoardString(
         "WRONG!!! But that's for you to find out. Press the button to " +
         "try your first puzzle.... if you dare...",
         TextBoardString.LEFT
      ) );
      Add( new TextBoardSpace(0.5f) );
      
      button = new Button("OK");
      button.setActionCommand("first puzzle");
      button.addActionListener( actionListener );
      add(button);
      button.setSize( 
         button.getPreferredSize().width + 50, 
         button.getPreferredSize().height + 8
      );
      Add( new TextBoardComponent(button) );
      Add( new TextBoardSpace(0.2f) );
      
      Layout();
   }

   /**
    * Re-runs Layout for the panel's current size whenever a Show method has run, and
    * TextBoardString rewraps its lines on each such layout.
    */
   public void invalidate()
   {
      super.invalidate();
      
      if (layoutDone)
         Layout();
   }
   
   /**
    * Only TextBoardString overrides Draw, so the font, space and component items paint nothing;
    * the button paints itself as an AWT child.
    */
   public void paint(Graphics g)
   {
      for (int i = 0; i < items.size(); i++) {
         TextBoardItem it = (TextBoardItem) items.elementAt(i);   
         it.Draw(g);
      }
   }
   
   /* 
      If a button was present on the text board,
   it should be enabled/disabled at the same time
   as the board is enabled/disabled
   */
   public void setEnabled(boolean en)
   {
      super.setEnabled(en);
      
      if (button != null) {
         
         button.setEnabled(en);
         
         // Focus lets the keyboard activate the button as soon as the board is enabled.
         if (en) {
            button.requestFocus();
         }
         
      }
      
   }

}
