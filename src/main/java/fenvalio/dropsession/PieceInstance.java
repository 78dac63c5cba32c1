/*
 * Represents a piece on a grid, holding a cell offset and an orientation index 0–7. Bounds and
 * solidity queries take the definition's answer for the current orientation and shift it by that
 * offset. Undo saves and restores offset and orientation through the State object from
 * CreateEmptyState. The images come from a generator and are flushed before being replaced or when
 * disposed.
 */
package fenvalio.dropsession;

import java.awt.Graphics;
import java.awt.Image;

final class PieceInstance implements Undoable {
	class State {
		int x0, y0;
		int rot;
	}

	PieceDefinition pieceDef;
	int x0, y0;
	int rot;
	Image[] images;

	/* Undo support. */
	UndoHandler undoHandler;

	PieceInstance(PieceDefinition pieceDef, PieceImageGenerator imageGenerator) {
		this.pieceDef = pieceDef;
		x0 = y0 = rot = 0;
		undoHandler = new UndoHandler(this);
		MakeImages(imageGenerator);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvalio.dropsession.Undoable#CreateEmptyState()
	 */
	public Object CreateEmptyState() {
		return new State();
	}

	PieceDefinition Definition() {
		return pieceDef;
	}

	public void Dispose() {
		FlushImages();
	}

	synchronized void Draw(Graphics gc, int x, int y) {
		// Picks the image by orientation, so the array needs an entry per reachable rot. The
		// top-left bound in cells is scaled by 18 pixels per cell.
		gc.drawImage(images[rot], x + (x0 + pieceDef.MinX(rot))
				* 18, y + (y0 + pieceDef.MinY(rot))
				* 18, null);
	}

	int Flip() {
		// Orientations 0–3 and 4–7 form two groups; adding 4 mod 8 switches group but keeps the
		// step within it, e.g. 1 becomes 5 and 6 becomes 2.
		return rot = (rot + 4) % 8;
	}

	private void FlushImages() {
		if (images == null)
			return;
		for (int i = 0; i < images.length; i++)
			images[i].flush();
		images = null;
	}

	public UndoHandler GetUndoHandler() {
		return undoHandler;
	}

	final boolean IsSolid(int x, int y) {
		// Converts board coordinates to piece-local ones before asking the definition.
		return pieceDef.IsSolid(x - x0, y - y0, rot);
	}

	synchronized void MakeImages(PieceImageGenerator imageGenerator) {
		FlushImages();
		images = imageGenerator.GetImageSet(pieceDef);
	}

	final int MaxX() {
		return pieceDef.MaxX(rot) + x0;
	}

	final int MaxY() {
		return pieceDef.MaxY(rot) + y0;
	}

	final int MinX() {
		return pieceDef.MinX(rot) + x0;
	}

	final int MinY() {
		return pieceDef.MinY(rot) + y0;
	}

	void Move(int dx, int dy) {
		x0 += dx;
		y0 += dy;
	}

	final int Orientation() {
		return rot;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvalio.dropsession.Undoable#RestoreState(java.lang.Object, int)
	 */
	public void RestoreState(Object state_, int type) {
		State state = (State) state_;
		x0 = state.x0;
		y0 = state.y0;
		rot = state.rot;
	}

	/*
	 * returns resulting rotation of the piece
	 */
	int Rotate(boolean rotCCW) {
		// Keeps the group base (rot/4*4) and steps within it: true adds 1, false adds 3, i.e. one
		// step back. For example rot 4 with false gives 4 + 7%4 = 7.
		rot = rot / 4 * 4 + (rot + (rotCCW ? 1 : 3)) % 4;
		return rot;

	}

	final void SetOrientation(int orientation) {
		rot = orientation;
	}

	final void SetPosition(int x, int y) {
		x0 = x;
		y0 = y;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fenvalio.dropsession.Undoable#StoreState(java.lang.Object)
	 */
	public void StoreState(Object state_) {
		State state = (State) state_;
		state.x0 = x0;
		state.y0 = y0;
		state.rot = rot;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	public void finalize() {
		Dispose();
	}
}
