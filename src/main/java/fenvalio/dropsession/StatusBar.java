package fenvalio.dropsession;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * StatusBar
 *
 * Class handling the layout and updating of the information strip
 * at the bottom of the GUI.
 *
 */

class StatusBar extends Panel {
    /**
     * Indexed directly by PuzzleControl puzzle states 0 to 3. PUZZLING shows an empty text.
     */
    private static final String [] stateString = {
        "No puzzle",
        "",
        "STUCK!",
        "SOLVED!"};

    PuzzleControl puzzleControl;
    Label lbPuzzleInfo1;
    Label lbPuzzleInfo2;
    Label lbNumRotation;
    Label lbPuzzleState;
    int totNumPuzzle;
    int puzzleNumber;     // 1 <= puzzleNumber <= totNumPuzzle
    int numRotationCache; // Enables "check for change only" optimization.
    int puzzleStateCache; // Same as above.
    String puzzleName;
    String puzzleCode;
    boolean bteAllowed;

    /**
     * StatusBar()
     *
     * Constructor that creates this panel and initializes layout of child
     * objects.
     *
     * @param pc a reference to the puzzle control.
     */
    StatusBar(PuzzleControl pc){
        puzzleControl = pc;
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c1 = new GridBagConstraints();
        GridBagConstraints c2 = new GridBagConstraints();
        setLayout(layout);

        // Set up info label that shows puzzle number and total number of puzzles.
        c1.weightx = 0.0;
        // The sample texts here set the minimum label widths when the layout is first computed;
        // the real texts are filled in later.
        lbPuzzleInfo1 = new LabelMinSize(PuzzleInfo1Text(10,10));
        lbPuzzleInfo1.setAlignment(Label.CENTER);
        layout.setConstraints(lbPuzzleInfo1, c1);
        add(lbPuzzleInfo1);

        // Set up info label that shows puzzle name and puzzle code.
        c2.weightx = 1.0;
        c2.anchor  = GridBagConstraints.WEST;
        lbPuzzleInfo2 = new LabelMinSize(PuzzleInfo2Text(
            "XXXXXXXXXXXXXXXX",
            "XXXXXXXXX",
            true));
        layout.setConstraints(lbPuzzleInfo2, c2);
        add(lbPuzzleInfo2);

        // Set up "Rotations:" label and the associated count.
        Label rotations = new Label("Rotations:", Label.CENTER);
        layout.setConstraints(rotations, c1);
        add(rotations);

        lbNumRotation = new LabelMinSize("9999");
        layout.setConstraints(lbNumRotation, c2);
        add(lbNumRotation);

        // Finally label that display puzzle state.
        c1.gridwidth = GridBagConstraints.REMAINDER; // The last in the row
        lbPuzzleState = new LabelMinSize("XXXXXXXX");
        layout.setConstraints(lbPuzzleState, c1);
        add(lbPuzzleState);
        setBackground(Color.lightGray);
    }

    /**
     * PuzzleInfo1Text()
     *
     * Returns a string that describes the current puzzle number location in
     * the set.
     *
     * @param number the index of current puzzle (1 >=).
     * @param total the total number of puzzles in the set.
     * @return a string that describes the current puzzle number location in
     * the set.
     */
    private String PuzzleInfo1Text(int number, int total){
        return new StringBuffer("Puzzle ").append(number).
           append(" of ").append(total).append(":").toString();
    }

    /**
     * PuzzleInfo2Text()
     *
     * Returns a string that describes the current puzzle name, its code
     * and whether or not use of BTE is allowed.
     *
     * @param puzzleName the description in words.
     * @param puzzleCode the puzzle code.
     * @param bteAllowed + if true, otherwise -
     * @return a string that describes the current puzzle name, its code
     * and whether or not use of BTE is allowed.
     */
    private String PuzzleInfo2Text(String puzzleName, String puzzleCode, 
                                   boolean bteAllowed){
        // String.valueOf turns a null name into "null" instead of failing.
        return new StringBuffer(String.valueOf(puzzleName)).append(",  ").append(
            puzzleCode).append(",  ").append(bteAllowed ? "+" : "-").toString();
    }
        
    /**
    * SetNumRotationText()
    *
    * Changes the current number of rotations text field.
    */
    private void SetNumRotationText(){
        // First clear the field if no puzzle is active.
        if (puzzleControl.GetPuzzleState() == PuzzleControl.NO_PUZZLE)
            lbNumRotation.setText("");

        else{
            lbNumRotation.setText(Integer.toString(puzzleControl.GetNumRotation()));
        }
    }

    /**
    * SetPuzzleInfoText()
    *
    * Changes the text field that describes puzzle number and puzzle name.
    */
    private void SetPuzzleInfoText(){
        // First clear the fields if no puzzle is active.
        if (puzzleControl.GetPuzzleState() == PuzzleControl.NO_PUZZLE){
            lbPuzzleInfo1.setText("");
            lbPuzzleInfo2.setText("");
        }
        else{
            lbPuzzleInfo1.setText(PuzzleInfo1Text(puzzleNumber, totNumPuzzle));
            lbPuzzleInfo2.setText(PuzzleInfo2Text(puzzleName, puzzleCode, bteAllowed));
        }
    }

    /**
    * SetPuzzleStateText()
    *
    * Changes the text field that describes current puzzle state.
    */
    private void SetPuzzleStateText(){
        // Any puzzle state outside 0 to 3 would index past the array.
        lbPuzzleState.setText(stateString[puzzleControl.GetPuzzleState()]);
    }

    /**
    * SetTotNumPuzzle()
    *
    * Changes the label that represents the total number of puzzles in
    * the puzzle set.
    *
    * @param tnp the new total number of puzzles.
    */
    public void SetTotNumPuzzle(int tnp){
        totNumPuzzle=tnp;
        SetPuzzleInfoText();
    }

    /**
    * StartPuzzle()
    *
    * Notifies the status bar that a new puzzle in the current puzzle
    * set is starting
    *
    * @param pn the index of the new puzzle.
    * @param name the puzzle name.
    * @param code a code for the puzzle.
    * @param bteOK true if BTE use is allowed.
    */
    public void StartPuzzle(int pn, String name, String code, boolean bteOK){
        // The index pn starts at 0, but the displayed number starts at 1. Index 0 is shown as
        // "Puzzle 1 of N".
        puzzleNumber=pn+1;
        puzzleName=name;
        puzzleCode=code;
        bteAllowed=bteOK;
        UpdateAll(true);
    }

    /**
    * Update()
    *
    * Updates the status bar to reflect the current puzzle.  Only those
    * components that need to be updated are actually changed.
    */
    public void Update() {
        UpdateAll(false);
    }
        
    /**
    * UpdateAll()
    *
    * Updates the all components of the status bar to reflect the 
    * current puzzle.  Variants of the optimized Update().
    *
    * @param all true if user of this method wants everything updated.
    */
    private void UpdateAll(boolean all) {
        if (all) {
            SetPuzzleInfoText();
        }
        
        // The cache fields start at 0, which equals NO_PUZZLE and zero rotations. For this reason
        // StartPuzzle forces a full update rather than relying on the change check.
        if (all ||  puzzleControl.GetNumRotation() != numRotationCache) {
            numRotationCache = puzzleControl.GetNumRotation();
            SetNumRotationText();
        }
        
        if (all ||  puzzleControl.GetPuzzleState() != puzzleStateCache) {
            puzzleStateCache = puzzleControl.GetPuzzleState();
            SetPuzzleStateText();
        }
    }
}
