package fenvalio.dropsession;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * PuzzleControl
 *
 * Class that manages a DropSession puzzle and coordinates game actions.
 *
 */

class PuzzleControl extends Panel implements Undoable {
    /**
     * Commands and puzzle states.
     */
    public static final int NO_CMD = 0;
    public static final int CMD_DROP_PIECE = 1;
    public static final int CMD_ROTATE_BOARD = 2;
    public static final int CMD_OPEN_EXIT = 3;
    public static final int CMD_INSERT_PIECE = 4;
    public static final int CMD_PUT_BACK_PIECE = 5;
    public static final int CMD_RESET_PUZZLE = 6;
    public static final int CMD_UNDO_MOVE = 7;
    public static final int CMD_REDO_MOVE = 8;
    public static final int NO_PUZZLE = 0;
    public static final int PUZZLING = 1;
    public static final int PUZZLE_STUCK = 2;
    public static final int PUZZLE_SOLVED = 3;

    // Minimum interval between two consecutive animation steps [ms].
    private static final int ANIMATION_DELAY = 100;
    private static final Dimension size = new Dimension(486, 342);

    int numRotation;
    int numMove;
    int puzzleState; // One of the puzzle states above
    BoardInstance board;
    PieceCollection pieceCol;
    PieceManipulator pieceManipTop;
    PieceManipulator pieceManipLeft;
    boolean initialized; // true if puzzle data has actually been set
    boolean busyInsertPiece; //True if a piece is active.
    UndoHandler undoHandler;
    long lastAnimationTime;

    ActionListener actionListener;

    /**
     * PuzzleControl()
     * <p/>
     * Constructor.
     */
    PuzzleControl() {
        setLayout(null);
        setBackground(Color.black);
        initialized = false;
        puzzleState = NO_PUZZLE;
        undoHandler = new UndoHandler(this);
        addMouseListener(new OwnMouseListener(this));
        addKeyListener(new OwnKeyListener(this));
    }

    public void AddActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    /**
     * AnimationDelay()
     * <p/>
     * Adds an appropriate delay between two consecutive animation steps.
     */
    private void AnimationDelay(int steps) {
        long t = System.currentTimeMillis();
        // Sleeps only for what is left of the step interval since the last animation step, so slow
        // drawing is not slowed further. With steps=1, last step at t=1000 and now t=1040, the
        // delay is 60 ms; at t=1150 it is 0.
        long delay = Math.max(0, (lastAnimationTime + steps * ANIMATION_DELAY) - t);
        // Caps the sleep at steps*100 ms, so a lastAnimationTime lying in the future cannot stall
        // for longer. With steps=0 the delay is always 0, which only sets the reference time for
        // the next step.
        delay = Math.min(steps * ANIMATION_DELAY, delay);

        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
        }

        // Records the moment this step is due, not the moment the sleep actually ended, so an
        // early wake from an interrupt still keeps the spacing between steps.
        lastAnimationTime = t + delay;
    }

    /**
     * BroadcastStateChange()
     * <p/>
     * Sends a StateChange Message on to all interested listeners.
     */
    private void BroadcastStateChange() {
        // Throws if no listener was ever added through AddActionListener, because actionListener
        // stays null until then.
        actionListener.actionPerformed(new ActionEvent(this, 0, "notify state change"));
    }

    /**
     * CancelInsertPiece()
     * <p/>
     * Called when there is an active piece that shall be put back into
     * the piece collection.
     */
    private void CancelInsertPiece() {
        // The piece is taken from the manipulator that matches the current orientation, so the
        // board must not have rotated since StartInsertPiece.
        Assert.Check(busyInsertPiece);
        PieceInstance pi = CurrentPieceManip().Done(true);
        pieceCol.PushPiece(pi);
        busyInsertPiece = false;
    }

    /**
     * Clear()
     * <p/>
     * Removes any loaded puzzle.
     */
    void Clear() {
        // Without a loaded puzzle the four child fields may be null, so detaching them would fail.
        if (!initialized)
            return;

        removeKeyListener(board.KeyListener());
        removeKeyListener(pieceCol.KeyListener());
        removeKeyListener(pieceManipTop.KeyListener());
        removeKeyListener(pieceManipLeft.KeyListener());

        remove(board);
        remove(pieceCol);
        remove(pieceManipTop);
        remove(pieceManipLeft);

        // Runs after the children are removed and their key listeners detached, because Dispose
        // sets the child fields to null.
        Dispose();

        initialized = false;
        puzzleState = NO_PUZZLE;
        setVisible(false);
    }

    /**
     * CreateEmptyState()
     * <p/>
     * Part of the Undoable interface.   Creates an object of the state
     * information state.
     *
     * @return an empty State object.
     */
    public Object CreateEmptyState() {
        return new State();
    }

    /**
     * CurrentPieceManip()
     * <p/>
     * Returns a reference to the currently active piece manipulator.
     *
     * @return reference to current piece manipulator.
     */
    private PieceManipulator CurrentPieceManip() {
        // TO_BOTTOM selects the top entrance manipulator, and any other orientation selects the
        // left one.
        return board.Orientation() == BoardInstance.TO_BOTTOM ? pieceManipTop : pieceManipLeft;
    }

    /**
     * Dispose()
     * <p/>
     * Frees the system resources used by this object and its composite objects.
     */
    public void Dispose() {
        if (board != null) {
            board.Dispose();
            board = null;
        }

        if (pieceManipTop != null) {
            pieceManipTop.Dispose();
            pieceManipTop = null;
        }

        if (pieceManipLeft != null) {
            pieceManipLeft.Dispose();
            pieceManipLeft = null;
        }

        if (pieceCol != null) {
            pieceCol.Dispose();
            pieceCol = null;
        }
    }

    /**
     * DropPiece()
     * <p/>
     * Ends the current piece insertion by visually dropping the piece.
     */
    private void DropPiece() {
        Assert.Check(busyInsertPiece);
        PieceInstance pi = CurrentPieceManip().Done(false);
        // The board drives the drop itself; Co_InsertPiece returns BUSY while more animation frames
        // remain.
        board.St_InsertPiece(pi);

        // Animate while the board reports further updates.
        while (board.Co_InsertPiece() == BoardInstance.BUSY) {
            AnimationDelay(1);
            board.Draw(true);
        }

        busyInsertPiece = false;
        // NotifyMoveDone is called only once the animation has finished, so the stored undo state
        // holds the settled board.
        NotifyMoveDone();
    }

    /**
     * ExecuteCommand()
     * <p/>
     * Interprets and executes a command.
     *
     * @param cmd - the command to execute
     */
    void ExecuteCommand(int cmd) {
        // Puzzle actions are disabled while the command executes.
        board.SetEnableActions(false);
        // Disables both children first, so no click or key on them can start another action while
        // this one blocks the event thread with its animation.
        pieceCol.SetEnableActions(false);

        switch (cmd) {
            case CMD_DROP_PIECE:
                DropPiece();
                break;
            case CMD_ROTATE_BOARD:
                RotateBoard();
                break;
            case CMD_OPEN_EXIT:
                OpenExit();
                break;
            case CMD_INSERT_PIECE:
                StartInsertPiece();
                break;
            case CMD_PUT_BACK_PIECE:
                CancelInsertPiece();
                break;
            case CMD_RESET_PUZZLE:
                ResetPuzzle();
                break;
            case CMD_UNDO_MOVE:
                // Pressing undo while a piece is active
                // cancels the piece insertion.
                if (busyInsertPiece)
                    CancelInsertPiece();
                else
                    Undo();
                break;
            case CMD_REDO_MOVE:
                Redo();
                break;
        }

        // Now the actions are selectively enabled.
        if (puzzleState == PUZZLING && !busyInsertPiece) {
            board.SetEnableActions(true);
            if (board.EntranceOpen())
                pieceCol.SetEnableActions(true);
        }
    }

    /**
     * GetNumMove()
     * <p/>
     * Returns the number of performed moves in the current puzzle.
     *
     * @return the number of performed moves in the current puzzle.
     */
    public int GetNumMove() {
        return numMove;
    }

    /**
     * GetNumRotation()
     * <p/>
     * Returns the number of rotations in the current puzzle.
     *
     * @return the number of rotations in the current puzzle.
     */
    public int GetNumRotation() {
        return numRotation;
    }

    /**
     * GetPuzzleState()
     * <p/>
     * Returns the current puzzle status.
     *
     * @return the current puzzle status.
     */
    public int GetPuzzleState() {
        return puzzleState;
    }

    /**
     * GetUndoHandler()
     * <p/>
     * Returns a reference to the handler that manages undo/redo.
     *
     * @return reference to the handler that manages undo/redo.
     */
    public UndoHandler GetUndoHandler() {
        return undoHandler;
    }

    /**
     * InitPuzzle()
     * <p/>
     * Initializes the current puzzle.
     *
     * @param b  - the board
     * @param d  - the collection of pieces that are awaiting to enter
     *           the board.
     * @param mt - the piece manipulator that handles pieces pushed
     *           through the entrance on the top side of the board
     * @param ml - the piece manipulator that handles pieces pushed
     *           through the entrance on the left side of the board
     */
    public void InitPuzzle(BoardInstance b,
                           PieceCollection d,
                           PieceManipulator mt,
                           PieceManipulator ml) {
        Clear();

        board = b;
        pieceCol = d;
        pieceManipTop = mt;
        pieceManipLeft = ml;

        add(pieceManipTop);
        add(pieceManipLeft);
        add(board);
        add(pieceCol);
        board.setBackground(getBackground());
        pieceCol.setBackground(getBackground());
        pieceManipTop.setBackground(getBackground());
        pieceManipLeft.setBackground(getBackground());

        addKeyListener(board.KeyListener());
        addKeyListener(pieceCol.KeyListener());
        addKeyListener(pieceManipTop.KeyListener());
        addKeyListener(pieceManipLeft.KeyListener());

        initialized = true;
        busyInsertPiece = false;
        setVisible(true);
    }

    /**
     * NotifyMoveDone()
     * <p/>
     * Called when a player has finished a move.  The purpose is to check
     * whether puzzle status has changed.
     */
    private void NotifyMoveDone() {
        // Counts every finished move, rotations included, and this count is what enables the reset
        // button.
        numMove++;

        // A blocked exit or entrance marks the puzzle stuck, and a reached goal marks it solved.
        // Any other state leaves puzzleState unchanged.
        switch (board.State()) {
            case BoardInstance.EXIT_BLOCKED:
            case BoardInstance.ENTRANCE_BLOCKED:
                puzzleState = PUZZLE_STUCK;
                break;
            case BoardInstance.GOAL_REACHED:
                puzzleState = PUZZLE_SOLVED;
                break;
        }

        // Stores the state after the counters and puzzleState are updated, so an undo back to this
        // point restores them as well.
        GetUndoHandler().StoreState();
        BroadcastStateChange();
    }

    /**
     * OpenExit()
     * <p/>
     * Initiates opening the current exit of the board.
     */
    private void OpenExit() {
        board.St_OpenExit();
        AnimationDelay(0);
        board.Draw(true);

        while (board.Co_OpenExit() == BoardInstance.BUSY) {
            AnimationDelay(1);
            board.Draw(true);

            // Send any pieces exited from the board to the piece collection.
            PieceInstance pi;

            // Exited pieces are drained on every animation frame, so they appear in the collection
            // as they leave the board.
            while ((pi = board.GetExitedPiece()) != null)
                pieceCol.PushPiece(pi);
        }

        AnimationDelay(1);
        board.Draw(true);

        // OPEN_EXIT_DONE needs a closing step after the exit animation has run.
        if (board.State() == BoardInstance.OPEN_EXIT_DONE) {
            board.End_OpenExit();
            AnimationDelay(1);
            board.Draw(true);
        }

        NotifyMoveDone();
    }

    /**
     * Redo()
     * <p/>
     * Repeats the previous undone action.
     */
    private void Redo() {
        // Also refuses while a piece is in the manipulator, because restoring the board underneath
        // it would not account for that piece.
        if (RedoEnabled()) {
            // Redo passes REDO, and Undo passes UNDO; RestoreState passes this value on to the
            // board and collection handlers.
            GetUndoHandler().RestoreState(UndoHandler.REDO);
            board.Draw(false);
            pieceCol.Draw(false);
            BroadcastStateChange();
        }
    }

    /**
     * RedoEnabled()
     * <p/>
     * Returns true if the current game state has had at least one undo action.
     *
     * @return true if the current game state has had at least one undo action.
     */
    public boolean RedoEnabled() {
        return !busyInsertPiece && GetUndoHandler().RedoEnabled();
    }

    /**
     * ResetEnabled()
     * <p/>
     * Returns true if the puzzle reset button should be enabled.
     *
     * @return true if the puzzle reset button should be enabled.
     */
    public boolean ResetEnabled() {
        return numMove > 0;
    }

    /**
     * ResetPuzzle()
     * <p/>
     * Initialize player controlled values belonging to the currently
     * loaded puzzle.
     */
    public void ResetPuzzle() {
        numRotation = 0;
        numMove = 0;
        puzzleState = PUZZLING;
        board.SetEnableActions(false);
        pieceCol.SetEnableActions(false);

        // Clean up from any unfinished piece insertion.
        if (CurrentPieceManip().Active()) {
            // A piece in the manipulator is returned to the collection before the board pieces, so
            // no piece is lost.
            PieceInstance pi = CurrentPieceManip().Done(true);
            pieceCol.PushPiece(pi);
        }

        // And while we can, we collect all the pieces at one place, too.
        PieceInstance pi;

        // Every piece is gathered into the collection before board.Reset, which then starts from
        // an empty board.
        while ((pi = board.GetRemainingPiece()) != null)
            pieceCol.PushPiece(pi);

        // Now reset board and piece collection.
        board.Reset();
        pieceCol.ResetActions();
        board.ResetActions();
        board.Draw(false);
        pieceCol.Draw(false);
        // All three undo histories are cleared together, because RestoreState replays the board
        // and collection handlers in step with this one.
        GetUndoHandler().Reset();
        board.GetUndoHandler().Reset();
        pieceCol.GetUndoHandler().Reset();
        board.SetEnableActions(true);
        pieceCol.SetEnableActions(true);
        busyInsertPiece = false;

        BroadcastStateChange();
    }

    /**
     * RestoreState()
     * <p/>
     * Part of the Undoable interface. Restores game state from given object.
     *
     * @param stored - the object which contains stored state information
     * @param dir    - the direction of current undo or redo operation
     */
    public void RestoreState(Object stored, int dir) {
        State s = (State) stored;
        numRotation = s.numRotation;
        numMove = s.numMove;
        puzzleState = s.puzzleState;

        // Restores the child handlers in the same direction, keeping all three histories at the
        // same position.
        board.GetUndoHandler().RestoreState(dir);
        pieceCol.GetUndoHandler().RestoreState(dir);
    }

    /**
     * RotateBoard()
     * <p/>
     * Initiates rotation of the board.
     */
    private void RotateBoard() {
        board.St_RotateBoard();
        AnimationDelay(0);
        board.Draw(true);

        // Counted and broadcast before the animation, so the status bar shows the new rotation
        // count while the board is still turning.
        numRotation++;
        BroadcastStateChange();

        while (board.Co_RotateBoard() == BoardInstance.BUSY) {
            AnimationDelay(1);
            board.Draw(true);
        }

        AnimationDelay(1);
        board.Draw(true);

        NotifyMoveDone();
    }

    /**
     * StartInsertPiece()
     * <p/>
     * Initiates a piece insertion move. The top piece in the piece collection
     * is removed and activated.
     */
    private void StartInsertPiece() {
        Assert.Check(!busyInsertPiece);

        // The orientation is read at this point, so the piece enters through the entrance that
        // faces the board as it is now.
        PieceInstance pi = pieceCol.PopPiece();
        CurrentPieceManip().Start(pi);
        busyInsertPiece = true;
    }

    /**
     * StoreState()
     * <p/>
     * Part of the Undoable interface. Saves game state in given object (used for
     * later undo and/or redo).
     *
     * @param stored - the object where state information shall be stored
     */
    public void StoreState(Object stored) {
        State s = (State) stored;
        s.numRotation = numRotation;
        s.numMove = numMove;
        s.puzzleState = puzzleState;

        // Each StoreState here pushes one entry onto each child history, matching the single entry
        // this handler records.
        board.GetUndoHandler().StoreState();
        pieceCol.GetUndoHandler().StoreState();
    }

    /**
     * Undo()
     * <p/>
     * Undoes the previous move.
     */
    private void Undo() {
        if (UndoEnabled()) {
            GetUndoHandler().RestoreState(UndoHandler.UNDO);
            board.Draw(false);
            pieceCol.Draw(false);
            BroadcastStateChange();
        }
    }

    /**
     * UndoEnabled()
     * <p/>
     * Returns true if there is at least one move that can be undone.
     *
     * @return true if there is at least one move that can be undone.
     */
    public boolean UndoEnabled() {
        return !busyInsertPiece && GetUndoHandler().UndoEnabled();
    }

    /**
     * finalize()
     * <p/>
     * Returns storage used to system (if not done by calling Dispose methods).
     * Dispose is invoked automatically when object is about to be garbaged-collected.
     */
    public void finalize() {
        Dispose();
    }

    /**
     * getMinimumSize()
     * <p/>
     * Returns the minimum size for this object.
     *
     * @return the minimum size for this object.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * getPreferredSize()
     * <p/>
     * Returns the size for this object.
     *
     * @return the size for this object.
     */
    public Dimension getPreferredSize() {
        return size;
    }

    // Class representing current puzzle state which makes it possible
    // to track back one step at a time using UNDO and REDO.
    class State {
        int numRotation; // Number of calls to RotateBoard.
        int numMove; // Number of calls to NotifyMoveDone.
        int puzzleState; // One of the puzzle states above.
    }

    static class OwnMouseListener extends MouseAdapter {
        private final PuzzleControl control;

        OwnMouseListener(PuzzleControl control) {
            this.control = control;
        }

        public void mouseClicked(MouseEvent e) {
            control.requestFocus();
        }
    }

    // Class handling specific keys while a puzzle is running.
    static class OwnKeyListener extends KeyAdapter {
        private final PuzzleControl control;
        
        OwnKeyListener(PuzzleControl control) {
            this.control = control;
        }

        public void keyPressed(KeyEvent e) {
            // Shortcuts are ignored until a puzzle is loaded.
            if (control.puzzleState == NO_PUZZLE)
                return;

            switch (e.getKeyCode()) {
                case KeyEvent.VK_G:
                    // Plain G, M, N and P return before consume, so the key event still reaches
                    // the child listeners.
                    if (e.isAltDown())
                        control.actionListener.actionPerformed(new ActionEvent(this, 0, "focus goto"));
                    else
                        return;
                    break;
                case KeyEvent.VK_M:
                    if (e.isAltDown())
                        control.actionListener.actionPerformed(new ActionEvent(this, 0, "dump moves"));
                    else
                        return;
                    break;
                case KeyEvent.VK_N:
                    if (e.isAltDown())
                        control.actionListener.actionPerformed(new ActionEvent(this, 0, "next puzzle"));
                    else
                        return;
                    break;
                case KeyEvent.VK_P:
                    if (e.isAltDown())
                        control.actionListener.actionPerformed(new ActionEvent(this, 0, "focus pick set"));
                    else
                        return;
                    break;
                case KeyEvent.VK_F1:
                    control.actionListener.actionPerformed(new ActionEvent(this, 0, "show help"));
                    break;
                case KeyEvent.VK_F5:
                    control.actionListener.actionPerformed(new ActionEvent(this, 0, "reset puzzle"));
                    break;
                case KeyEvent.VK_F7:
                    control.actionListener.actionPerformed(new ActionEvent(this, 0, "undo move"));
                    break;
                case KeyEvent.VK_F8:
                    control.actionListener.actionPerformed(new ActionEvent(this, 0, "redo move"));
                    break;
                default:
                    return;
            }
            // Consumed only for the keys handled above.
            e.consume();
        }
    }
}
