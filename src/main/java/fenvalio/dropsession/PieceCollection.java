/*
 * Shows up to six piles of pieces in a 2-by-3 grid of 72-pixel slots, with one pile per piece
 * definition id, and lets the user pick a pile by mouse or keys. PushPiece files a piece under the
 * slot of its definition id and claims the next free slot for a new id. PopPiece takes from the
 * slot last chosen through ExecuteAction. Both record the touched slot in posChanged and repaint
 * only that slot. StoreState, CreateEmptyState and RestoreState snapshot the stack contents for
 * the undo handler and pass the call on to each piece's own handler.
 */
package fenvalio.dropsession;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Stack;

class PieceCollection extends ActionMap implements Undoable {
	private static final int NUM_PIECE_X = 2;
	private static final int NUM_PIECE_Y = 3;

	private static final int XSIZE = 72;
	private static final int YSIZE = 72;
	private static final int MAX_NUMDIVPIECES = NUM_PIECE_X * NUM_PIECE_Y;
	private static final int NUM_ACTIONS = MAX_NUMDIVPIECES;
	private static final int EMPTY = -1;

	/**
	 * One stack per slot; its top element is the piece shown and handed out. Slots are claimed
	 * from index 0 upward, so only the first numDifPieces are in use.
	 */
	Stack[] pieceStack = new Stack[MAX_NUMDIVPIECES];
	int numDifPieces = 0;

	/**
	 * Definition id held by each slot, or EMPTY until the slot is first claimed; a slot keeps its
	 * id after its pile runs empty.
	 */
	int[] pieceDef;

	/**
	 * Slot to repaint on the next changed-only Draw; Draw sets it back to EMPTY once drawn.
	 */
	int posChanged;
	/**
	 * Slot PopPiece takes from; it is set only through SetPopPointer, which ExecuteAction calls
	 * after checking that the slot has pieces.
	 */
	int popPointer;

	UndoHandler undoHandler;
	Font font;
	Point[] posAction;
	Point[] posPiece;


	PieceCollection() {
		pieceDef = new int[MAX_NUMDIVPIECES];

		for (int i = 0; i < MAX_NUMDIVPIECES; i++) {
			pieceStack[i] = new Stack();
			pieceDef[i] = EMPTY;
		}

		setSize(NUM_PIECE_X * XSIZE, NUM_PIECE_Y * YSIZE);

		posAction = new Point[NUM_ACTIONS];
		for (int i = 0; i < NUM_PIECE_X; i++) {
			for (int j = 0; j < NUM_PIECE_Y; j++) {
				// The slot index is column*3+row, so slots 0-2 fill the left column top to bottom
				// and slots 3-5 fill the right column.
				posAction[i * NUM_PIECE_Y + j] = new Point(i * XSIZE, j * YSIZE);
			}
		}

		posPiece = new Point[MAX_NUMDIVPIECES];
		font = new Font("Monospaced", Font.PLAIN, 12);
		undoHandler = new UndoHandler(this);
	}


	int Action(MouseEvent mouseEvent)
	{
		// Uses the same column*3+row index as posAction, so a click at (100,150) gives 1*3+2 = 5.
		// Clicks over unused or empty slots become NO_ACTION.
		int action = mouseEvent.getPoint().x / XSIZE * NUM_PIECE_Y
			+ mouseEvent.getPoint().y / YSIZE;
		if (!ActionEnabled(action))
			action = NO_ACTION;
		return action;
	}


	boolean ActionEnabled(int action)
	{
		return (action >= 0 && action < numDifPieces && !pieceStack[action].empty());
	}


	public Object CreateEmptyState() {
		State localState = new State();
		localState.pieceStack = new Stack[pieceStack.length];
		for (int i = 0; i < pieceStack.length; i++)
			localState.pieceStack[i] = new Stack();
		return localState;
	}


	public void Dispose() {
		int i;
		if (pieceStack != null) {
			for (i = 0; i < MAX_NUMDIVPIECES; i++) {
				// Pieces still in the piles are disposed. Nulling the array makes a second call,
				// such as the one from finalize, do nothing.
				while (!pieceStack[i].empty())
					((PieceInstance) pieceStack[i].pop()).Dispose();
			}
			pieceStack = null;
		}
	}


	public void Draw(Graphics g, int offsetX, int offsetY, boolean changedOnly) {

		g.setFont(font);
		int fontAscent = g.getFontMetrics().getAscent();

		for (int action = 0; action < numDifPieces; action++)
			if (pieceDef[action] != EMPTY && (!changedOnly || action == posChanged)) {
				g.setColor(getBackground());
				// Clearing the whole slot first erases the previous top piece and its count.
				g.fillRect(offsetX + posAction[action].x, offsetY + posAction[action].y, XSIZE, YSIZE);
				if (!pieceStack[action].empty()) {
					((PieceInstance) pieceStack[action].peek()).Draw(g, offsetX + posPiece[action].x, offsetY + posPiece[action].y);

					g.setColor(Color.red);
					// The pile size is printed in red at the slot's top-left corner, with its
					// baseline one font ascent below the corner.
					g.drawString(String.valueOf(pieceStack[action].size()), offsetX + posAction[action].x + 2, offsetY + posAction[action].y + 2 + fontAscent);
				}
				// Reset for each drawn slot, so the next update does not repaint that slot again.
				posChanged = EMPTY;
			}

		DrawActions(g, offsetX, offsetY, changedOnly);
	}


	public void Draw(boolean changedOnly) {
		// Paints directly on the component's own Graphics outside the AWT paint cycle, then
		// releases it.
		Graphics g = getGraphics();
		Draw(g, 0, 0, changedOnly);
		g.dispose();
	}


	/**
	 * A disabled slot returns NO_CMD and leaves the pop pointer alone; an enabled one makes it the
	 * pile the next PopPiece takes from.
	 */
	int ExecuteAction(int action) {
		if (!ActionEnabled(action))
			return PuzzleControl.NO_CMD;
		SetPopPointer(action);
		return PuzzleControl.CMD_INSERT_PIECE;
	}


	public UndoHandler GetUndoHandler() {
		return undoHandler;
	}


	void HideAction(int action, Graphics g, int offsetX, int offsetY) {
		g.setColor(getBackground());
		// Same rectangle as ShowAction, drawn in the background colour to erase the yellow frame.
		// XSIZE-1 keeps the outline inside the 72-pixel slot, because drawRect covers width+1
		// pixels.
		g.drawRect(offsetX + posAction[action].x, offsetY + posAction[action].y, XSIZE - 1, YSIZE - 1);
	}


	public PieceInstance PopPiece()
	{
		// Precondition: the pile at popPointer is non-empty; otherwise Stack.pop throws
		// EmptyStackException.
		PieceInstance piece = (PieceInstance) pieceStack[popPointer].pop();
		posChanged = popPointer;
		Assert.Check(piece != null);
		Draw(true);
		return piece;
	}


	ActionMap.KeyEventResult ProcessKey(KeyEvent keyEvent) {
		int offset = 0;
		ActionMap.KeyEventResult r=null;
		switch (keyEvent.getKeyCode())
		{
		case KeyEvent.VK_SPACE: r = new ActionMap.KeyEventResult(EXECUTE_ACTIVE); break;
		case KeyEvent.VK_K: offset = 1; break;
		case KeyEvent.VK_L: offset = NUM_PIECE_Y; break;
		case KeyEvent.VK_I: offset = -1; break;
		case KeyEvent.VK_J: offset = -NUM_PIECE_Y; break;
		// Unhandled keys return null and are left unconsumed.
		default: return null;
		}

		keyEvent.consume();
		// a movement key selects a neighbouring pile
		if (offset != 0)
		{
			int newAction;
			if (ActiveAction() == NO_ACTION)
			{
				newAction = 0;
			}
			else
			{
				// A target outside the used slots keeps the current one. With 4 piles and slot 1
				// active, L gives 4, which is rejected, so slot 1 stays active. K from slot 2
				// gives 3, the top of the right column.
				newAction = ActiveAction() + offset;
				if (newAction <  0 || newAction >= numDifPieces)
					newAction = ActiveAction();
			}
			r = new ActionMap.KeyEventResult(MOVE_ACTIVE, newAction);
		}
		return r;
	}


	public void PushPiece(PieceInstance piece)
	{
		int pointer = EMPTY;
		// Position and orientation are reset to 0, so a piece put back into the collection starts
		// from a known placement.
		piece.SetPosition(0, 0);
		piece.SetOrientation(0);

		//find the pile holding this definition:
		for (int i = 0; i < numDifPieces && pointer == EMPTY; i++)
			if (pieceDef[i] == piece.Definition().Id())
				pointer = i;

		if (pointer == EMPTY)
		{
			// At most six distinct definitions can be held.
			Assert.Check(numDifPieces < MAX_NUMDIVPIECES);
			pointer = numDifPieces;
			pieceDef[pointer] = piece.Definition().Id();

			// centre the piece inside its slot
			posPiece[pointer] = new Point(
			        posAction[pointer].x + (3 - piece.MaxX() - piece.MinX()) * 9,
						posAction[pointer].y + (3 - piece.MaxY() - piece.MinY()) * 9);

			numDifPieces++;
		}
		pieceStack[pointer].push(piece);

		posChanged = pointer;
		Draw(true);
	}


	public void RestoreState(Object savedState, int timestamp) {
		State localState = (State) savedState;
		// Clears each live stack and pushes the saved pieces in Enumeration order, bottom first,
		// so the top piece matches the snapshot. Each piece is then rolled back to the timestamp.
		for (int i = 0; i < pieceStack.length; i++) {
			Enumeration e = localState.pieceStack[i].elements();
			pieceStack[i].removeAllElements();

			while (e.hasMoreElements()) {
				PieceInstance piece = (PieceInstance) e.nextElement();
				pieceStack[i].push(piece);
				piece.GetUndoHandler().RestoreState(timestamp);
			}
		}
	}


	public void SetPopPointer(int pointer) {
		popPointer = pointer;
	}


	void ShowAction(int action, Graphics g, int offsetX, int offsetY) {
		g.setColor(Color.yellow);
		g.drawRect(offsetX + posAction[action].x, offsetY + posAction[action].y, XSIZE - 1, YSIZE - 1);
	}


	public void StoreState(Object savedState) {
		State localState = (State) savedState;
		// Copies piece references into the snapshot, not the pieces themselves; each piece saves
		// its own state through its own undo handler.
		for (int i = 0; i < pieceStack.length; i++) {
			Enumeration e = pieceStack[i].elements();
			localState.pieceStack[i].removeAllElements();

			while (e.hasMoreElements()) {
				PieceInstance piece = (PieceInstance) e.nextElement();
				localState.pieceStack[i].push(piece);
				piece.GetUndoHandler().StoreState();
			}
		}
	}


	public void finalize() {
		Dispose();
	}

	/**
	 * paint redraws every slot, while update redraws only the slot in posChanged.
	 */
	public void paint(Graphics g) {
		Draw(g, 0, 0, false);
	}

	public void update(Graphics g) {
		Draw(g, 0, 0, true);
	}


	// snapshot of the piece stacks, used by the undo handler
	class State {
		Stack[] pieceStack;
	}

}
