package fenvalio.dropsession;

import java.awt.AWTEventMulticaster;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CommandBar extends Panel 
		implements ActionListener, ItemListener {
	/** Variable declarations **/
	// Object references
	PuzzleControl puzzleControl;     // Information center for the current game

	// GUI components
	Button     resetPuzzle;          // Command: Starts the puzzle once more
	Button     undoMove;             // Command: Undoes the last move
	Button     redoMove;             // Command: Redoes the last undone move
	Button     nextPuzzle;           // Command: Goes to the next puzzle
	TextField  gotoPuzzle;           // Command + control: Selects the puzzle to go to
	Choice     pickPuzzleSet;        // Control: Selects puzzle set

	// Other references
	ActionListener actionListener;   // Listener for actions from this bar


	/** Methods **/
	CommandBar(PuzzleControl _puzzleControl) {
		puzzleControl = _puzzleControl;

		GridBagLayout gl = new GridBagLayout();
		GridBagConstraints gc =	new GridBagConstraints();
		// The same Insets object is shared by every constraint. setConstraints copies the
		// constraints, so later changes to defaultInsets affect only the components added after
		// them.
		Insets defaultInsets = new Insets(3, 2, 3, 2);	// top, left, bottom, right
		Font commandFont =
			new Font("SansSerif", Font.BOLD, 12);     

		setLayout(gl);
		gc.insets = defaultInsets;
		gc.gridx = GridBagConstraints.RELATIVE;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.EAST;

		resetPuzzle = new Button("|<");
		resetPuzzle.setActionCommand("reset puzzle");
		resetPuzzle.setFont(commandFont);
		gl.setConstraints(resetPuzzle, gc);
		add(resetPuzzle);
		undoMove = new Button("<");
		undoMove.setActionCommand("undo move");
		undoMove.setFont(commandFont);
		gl.setConstraints(undoMove, gc);
		add(undoMove);
		redoMove = new Button(">");
		redoMove.setActionCommand("redo move");
		redoMove.setFont(commandFont);
		gl.setConstraints(redoMove, gc);
		add(redoMove);
		// Weight goes only to the labels, so spare width is shared out around them and the buttons
		// keep their size.
		gc.weightx = 1.0;

		defaultInsets.right = 0;
		Label gotoPuzzleDescr =
			new Label("Go to:", Label.CENTER);
		gl.setConstraints(gotoPuzzleDescr, gc);
		add(gotoPuzzleDescr);
		gc.weightx = 0.0;

		defaultInsets.left = 0;
		defaultInsets.right = 5;
		gotoPuzzle = new TextField(10);
		gotoPuzzle.addActionListener(this);
		gl.setConstraints(gotoPuzzle, gc);
		add(gotoPuzzle);

		defaultInsets.left = 5;
		nextPuzzle = new Button("Next");
		nextPuzzle.setActionCommand("next puzzle");
		gl.setConstraints(nextPuzzle, gc);
		add(nextPuzzle);
		defaultInsets.right = 0;
		gc.weightx = 1.0;

		Label puzzleSetDescr =
			new Label("Puzzle set:", Label.CENTER);
		gl.setConstraints(puzzleSetDescr, gc);
		add(puzzleSetDescr);
		gc.weightx = 0.0;

		defaultInsets.left = 0;
		defaultInsets.right = 0;
		// The choice ends the single row.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		pickPuzzleSet = new Choice();
		pickPuzzleSet.addItemListener(this);
		gl.setConstraints(pickPuzzleSet, gc);
		add(pickPuzzleSet);

		setBackground(Color.lightGray);
	}

	/**
	 * Adds a listener to this panel. It receives the events of
	 * the four command buttons, and the events this panel
	 * forwards from the text field and the puzzle set choice.
	 */
	public void AddActionListener(ActionListener l) {
		// Several listeners can be combined into one multicaster. The buttons are given the
		// combined listener on each call, so a listener added earlier may be registered on them
		// more than once.
		actionListener = AWTEventMulticaster.add(actionListener, l);

		resetPuzzle.addActionListener(actionListener);
		undoMove.addActionListener(actionListener);
		redoMove.addActionListener(actionListener);
		nextPuzzle.addActionListener(actionListener);
	}

	TextField GotoCtrl() {
		return gotoPuzzle;
	}

	final Button NextCtrl() {
		return nextPuzzle;
	}

	Choice PickSetCtrl() {
		return pickPuzzleSet;
	}

	void Update() {
		resetPuzzle.setEnabled(puzzleControl.ResetEnabled());
		undoMove.setEnabled(puzzleControl.UndoEnabled());
		redoMove.setEnabled(puzzleControl.RedoEnabled());
	}

	/***--------------------------------------------------+
	  |  Listener interface section     			 |
	  +--------------------------------------------------***/
	/** 
	 * Receives the events from the text field.
	 */
	public void actionPerformed(ActionEvent inEvent) {
		// actionListener is null until AddActionListener has been called; events that arrive
		// before then would fail here.
		if (inEvent.getSource() == gotoPuzzle) {
			// Fabricate a better event and call the listener
			actionListener.actionPerformed(
				new ActionEvent(this, 0, "goto puzzle"));
		}
	}

	/** Receives the events from the puzzle set selection 
	    choice menu */
	public void itemStateChanged(ItemEvent inEvent) {
		if (inEvent.getSource() == pickPuzzleSet) {
			// Fabricate a better event and call the listener
			actionListener.actionPerformed(
				new ActionEvent(this, 0, "pick puzzle set"));
		}
	}
}
