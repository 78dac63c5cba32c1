package fenvalio.dropsession;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A simple component used by user to manipulate a piece at the entrance of
 * the board before it is dropped. User may choose to either drop the piece to
 * the board, cancel the action or do other actions like moving, rotating or
 * flipping the piece.
 * 
 */
class PieceManipulator extends ActionMap {
	/**
	 * Width and height in cells along and across the entrance; they are swapped when the entrance
	 * is on the left, and scaled by 9 pixels per unit when scale is set.
	 */
	static class FlipDimension extends Dimension {

		private final PieceManipulator owner;

		FlipDimension(PieceManipulator owner_, int x, int y, boolean scale) {
			owner = owner_;
			if (owner.toBottom) {
				width = x;
				height = y;
			} else {
				width = y;
				height = x;
			}
			if (scale) {
				width *= 9;
				height *= 9;
			}
		}
	}

	/**
	 * Like FlipDimension but for a position: x and y are swapped for a left entrance, so layout
	 * code can be written once for the top entrance.
	 */
	static class FlipPoint extends Point {
		private final PieceManipulator owner;

		FlipPoint(PieceManipulator owner_, int x, int y, boolean scale) {
			owner = owner_;
			if (owner.toBottom) {
				this.x = x;
				this.y = y;
			} else {
				this.x = y;
				this.y = x;
			}
			if (scale) {
				this.x *= 9;
				this.y *= 9;
			}
		}
	}

	public static final int IMG_MOVE_N = 0;
	public static final int IMG_MOVE_E = 1;
	public static final int IMG_MOVE_S = 2;
	public static final int IMG_MOVE_W = 3;
	public static final int IMG_FLIP_HOR = 4;
	public static final int IMG_FLIP_VERT = 5;
	public static final int IMG_ROTATE_N2W = 6;
	public static final int IMG_ROTATE_N2E = 7;
	public static final int IMG_ROTATE_W2N = 8;
	public static final int IMG_ROTATE_W2S = 9;
	public static final int IMGBASE_ENABLED = 0;
	public static final int IMGBASE_DISABLED = 10;
	public static final int NUM_IMAGES = 20;

	/* internal settings. */
	private static final int ICON_DROP = 0, ICON_MOVE_LEFT = 1,
			ICON_MOVE_RIGHT = 2, ICON_ROTATE_CCW = 3, ICON_ROTATE_CW = 4,
			ICON_FLIP_HORIZONTAL = 5, ICON_FLIP_VERTICAL = 6, NUM_ICONS = 7;
	private static final int ACTION_DROP = 0, ACTION_FLIP = 1,
			ACTION_MOVE_LEFT = 2, ACTION_MOVE_RIGHT = 3,
			ACTION_ROTATE_CCW = 4, ACTION_ROTATE_CW = 5, ACTION_CANCEL = 6,
			NUM_ACTIONS = 7;
	/**
	 * actionToIcon has no slot for ACTION_CANCEL; ShowAction returns for cancel and picks the flip
	 * icon itself, so only the other entries are read, and -1 is never used as an index.
	 */
	private static final int[] actionToIcon = { ICON_DROP, -1, ICON_MOVE_LEFT,
			ICON_MOVE_RIGHT, ICON_ROTATE_CCW, ICON_ROTATE_CW },
			iconBottom = { IMG_MOVE_S, IMG_MOVE_W, IMG_MOVE_E,
					IMG_ROTATE_N2W, IMG_ROTATE_N2E,
					IMG_FLIP_HOR, IMG_FLIP_VERT },
			iconRight = { IMG_MOVE_E, IMG_MOVE_N, IMG_MOVE_S,
					IMG_ROTATE_W2N, IMG_ROTATE_W2S, IMG_FLIP_HOR,
					IMG_FLIP_VERT };
	/* specifying information on the piece manipulator. */
	Image[] iconImg;

	BoardInstance board;
	PieceInstance piece;

	/* internal data. */
	Image offImage;
	Graphics offGraphics;
	Rectangle[] actionMouseRegion;
	Point[] iconPos;
	Point posPiece;
	int entranceWidth;
	boolean toBottom, active, hide;

	/**
	 * Constructor.
	 *
	 * @param board_
	 *            The board to which this manipulator is related to.
	 * @param toBottom_
	 *            <code>true</code> if piece is being put to bottom of the
	 *            board, <code>false</code> if to right.
	 * @param iconImg_
	 *            The action icon images.
	 */
	PieceManipulator(BoardInstance board_, boolean toBottom_, Image[] iconImg_) {
		/* initialize. */
		iconImg = iconImg_;
		board = board_;
		toBottom = toBottom_;
		entranceWidth = toBottom ? board.Definition().WidthTopEntrance()
				: board.Definition().WidthLeftEntrance();
		/* determine the size and location. */
		if (toBottom) {
			this.setLocation(board.getLocation().x + 4
					* 18, board.getLocation().y
					- 18);
			this.setSize((entranceWidth + 2) * 18,
					5 * 18);
		} else {
			this.setLocation(board.getLocation().x - 18,
					board.getLocation().y + 4 * 18);
			this.setSize(5 * 18,
					(entranceWidth + 2) * 18);
		}
		active = false;
	}

	/**
	 * Check if a location is within the mouse sensitive region of an action. If
	 * this
	 * returns one of the available actions, it is likely that the program
	 * should call {@link #ExecuteAction(int)}.
	 *
	 * @param e
	 *            An mouse event.
	 * @return An integer, indicating the action under the mouse (the cancel
	 *         action only with the right button or the meta key, the others only without),
	 *         or NO_ACTION if the mouse is not over an action's region, or
	 *         the manipulator is not active.
	 */
	int Action(MouseEvent e) {
		if (!active)
			return NO_ACTION;
		// A right-button or meta click matches only the cancel region, and any other click never
		// does, so overlapping regions resolve by button. AWT no longer marks a right click as meta.
		for (int i = 0; i < NUM_ACTIONS; i++)
			if (actionMouseRegion[i].contains(e.getPoint()))
				if ((e.isMetaDown() || e.getButton() == MouseEvent.BUTTON3) == (i == ACTION_CANCEL))
					return i;
		return NO_ACTION;
	}

	/**
	 * Check if a specific action is enabled.
	 *
	 * @param action
	 * @return <code>true</code> if the action is available.
	 */
	private boolean ActionEnabled(int action) {
		switch (action) {
		case ACTION_DROP:
			// Drop is allowed only when the whole piece lies within the entrance,
			// 0..entranceWidth-1 along the entrance axis.
			if (toBottom && (piece.MinX() < 0 || piece.MaxX() >= entranceWidth)
					|| !toBottom
					&& (piece.MinY() < 0 || piece.MaxY() >= entranceWidth))
				return false;
			break;
		case ACTION_MOVE_LEFT:
			if ((toBottom ? piece.MinX() : piece.MinY()) <= 0)
				return false;
			break;
		case ACTION_MOVE_RIGHT:
			if ((toBottom ? piece.MaxX() : piece.MaxY()) >= entranceWidth - 1)
				return false;
			break;
		}
		return true;
	}

	/**
	 * Test if the piece manipulator is in action.
	 *
	 * @return
	 */
	public final boolean Active() {
		return active;
	}

	public void Dispose() {
		if (offGraphics != null) {
			offGraphics.dispose();
			offGraphics = null;
		}
		if (piece != null) {
			piece.Dispose();
			piece = null;
		}
	}

	/**
	 * Release the piece manipulator and deactivate it.
	 * 
	 * @param hide_
	 *            If set to <code>true</code>, the piece will be hidden.
	 * @return the piece in the current state.
	 */
	public PieceInstance Done(boolean hide_) {
		// The piece is handed back to the caller, who owns it from then on; the manipulator no
		// longer disposes it.
		PieceInstance result = piece;

		/* cleanup. */
		Assert.Check(active);
		hide = hide_;
		SetEnableActions(false);
		if (hide)
			Draw(false);
		active = false;
		piece = null;
		return result;
	}

	/**
	 * Redraw the piece manipulator through an off-screen image, together with
	 * the board in the background and the action icons.
	 *
	 * @param gc
	 *            Target drawing context.
	 * @param x
	 *            Horizontal drawing offset.
	 * @param y
	 *            Vertical drawing offset.
	 * @param redrawBackground
	 *            Passed on to the drawing of the background.
	 */
	public void Draw(Graphics gc, int x, int y, boolean redrawBackground) {
		if (!active)
			return;
		// The frame is built in the off-screen buffer and copied in one step, to avoid flicker.
		Draw_(offGraphics, 0, 0, redrawBackground);
		DrawActions(offGraphics, 0, 0, false);
		gc.drawImage(offImage, x, y, null);
	}

	/**
	 * Draw the piece manipulator on screen.
	 *
	 * @param redraw
	 *            Passed on to {@link #Draw(Graphics, int, int, boolean)}.
	 */
	public void Draw(boolean redraw) {
		if (!active)
			return;
		Graphics gc = getGraphics();
		Draw(gc, 0, 0, redraw);
		gc.dispose();
	}

	/**
	 * Draw the background, the board orientation and, unless hidden, the
	 * piece.<br>
	 *
	 * @param gc
	 *            Target drawing context.
	 * @param redrawBoard
	 *            Not used.
	 */
	private void Draw_(Graphics gc, int x, int y, boolean redrawBoard) {
		/* clear. */
		gc.setColor(getBackground());
		gc.fillRect(x, y, getSize().width, getSize().height);
		/* draw board and piece. */
		board.DrawOrientation(gc, x + board.getLocation().x - this.getLocation().x, y + board.getLocation().y
				- this.getLocation().y, false);
		if (!hide)
			piece.Draw(gc, x + posPiece.x, y + posPiece.y);
	}

	/*
	 * 
	 * @see fenvalio.dropsession.ActionMap#ExecuteAction(int)
	 */
	int ExecuteAction(int action) {
		int actionDone = PuzzleControl.NO_CMD;

		if (!ActionEnabled(action))
			return actionDone;
		switch (action) {
		case ACTION_DROP:
			actionDone = PuzzleControl.CMD_DROP_PIECE;
			break;
		case ACTION_FLIP:
			piece.Flip();
			Draw(true);
			break;
		case ACTION_MOVE_LEFT: {
			FlipPoint mov = new FlipPoint(this, -1, 0, false);
			piece.Move(mov.x, mov.y);
			Draw(true);
		}
			break;
		case ACTION_MOVE_RIGHT: {
			FlipPoint mov = new FlipPoint(this, 1, 0, false);
			piece.Move(mov.x, mov.y);
			Draw(true);
		}
			break;
		case ACTION_ROTATE_CCW:
			// The rotate sense is reversed when the entrance is on the left, matching the mirrored
			// icon layout.
			piece.Rotate(!toBottom);
			Draw(true);
			break;
		case ACTION_ROTATE_CW:
			piece.Rotate(toBottom);
			Draw(true);
			break;
		case ACTION_CANCEL:
			actionDone = PuzzleControl.CMD_PUT_BACK_PIECE;
			break;
		default:
			Assert.Check(false);
		}
		return actionDone;
	}

	/*
	 * 
	 * @see fenvalio.dropsession.ActionMap#HideAction()
	 */
	void HideAction(int action, Graphics gc, int x, int y) {
		Draw_(gc, x, y, true);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * fenvalio.dropsession.ActionMap#ProcessKey(java.awt.event.KeyEvent)
	 */
	ActionMap.KeyEventResult ProcessKey(KeyEvent e) {
		/* find the appropriate action. */
		int action;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_SPACE:
			action = ACTION_DROP;
			break;
		case KeyEvent.VK_F:
			// One key both moves right and, at the far edge, moves left, so repeated presses
			// bounce the piece across the entrance.
			action = ActionEnabled(ACTION_MOVE_RIGHT) ? ACTION_MOVE_RIGHT
					: ACTION_MOVE_LEFT;
			break;
		case KeyEvent.VK_S:
			action = ACTION_FLIP;
			break;
		case KeyEvent.VK_D:
			// Rotation directions are mirrored for the left entrance so that the same key turns
			// the piece the same way on screen.
			action = toBottom ? ACTION_ROTATE_CW : ACTION_ROTATE_CCW;
			break;
		case KeyEvent.VK_Q:
			action = ACTION_CANCEL;
			break;
		default:
			return null;
		}
		/* consume the key. */
		e.consume();
		return new KeyEventResult(EXECUTE_ACTION, action);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fenvalio.dropsession.ActionMap#ShowAction()
	 */
	void ShowAction(int action, Graphics gc, int x, int y) {
		int iconType, iconId;
		switch (action) {
		case ACTION_CANCEL:
			return;
		case ACTION_FLIP:
			// Which flip icon fits depends on both the rotation's parity and whether the
			// definition mirrors on x.
			iconType = (piece.Orientation() % 2 == 0 == piece.Definition().MirrorX()) ? ICON_FLIP_HORIZONTAL
					: ICON_FLIP_VERTICAL;
			break;
		default:
			iconType = actionToIcon[action];
		}
		iconId = toBottom ? iconBottom[iconType] : iconRight[iconType];
		// Disabled icons sit IMGBASE_DISABLED entries after their enabled counterparts in iconImg.
		iconId += ActionEnabled(action) ? IMGBASE_ENABLED : IMGBASE_DISABLED;
		gc.drawImage(iconImg[iconId], x + iconPos[action].x, y
				+ iconPos[action].y, null);
	}

	/**
	 * Initialize the piece manipulator with the supplied piece. Invoke this
	 * will activate the manipulator.
	 * 
	 * @param piece
	 *            A piece installed to this piece-manipulator, to be dropped
	 *            onto
	 *            the owner board.
	 */
	public void Start(PieceInstance piece) {
		int pieceBorderTop, pieceSize, pieceSpace, pieceLength;
		int offsetH, offsetV;

		Assert.Check(!active);
		Assert.Check(toBottom == (board.Orientation() == BoardInstance.TO_BOTTOM));
		this.piece = piece;

		/* create offGraphics, which is used to create background picture. */
		pieceSize = this.piece.Definition().Size();
		// The off-screen buffer is created once and reused; the component size must already be
		// fixed here.
		if (offGraphics == null) {
			offImage = this.createImage(getSize().width, getSize().height);
			offGraphics = offImage.getGraphics();
		}
		/* create coordinates. */
		pieceBorderTop = 6 - pieceSize * 2;
		pieceSpace = 2 + pieceSize;
		pieceLength = 2 + entranceWidth;
		offsetH = 2 * pieceSpace;
		offsetV = 2 * pieceLength;
		/* create action mouse regions. */
		actionMouseRegion = new Rectangle[NUM_ACTIONS];
		actionMouseRegion[ACTION_FLIP] = new Rectangle(
				new FlipPoint(this, pieceLength - 2, pieceBorderTop, true),
				new FlipDimension(this, 4, 2, true));
		actionMouseRegion[ACTION_DROP] = new Rectangle(
				new FlipPoint(this, pieceLength - 2, pieceBorderTop + offsetH
						- 2, true), new FlipDimension(this, 4, 2, true));
		actionMouseRegion[ACTION_ROTATE_CCW] = new Rectangle(
				new FlipPoint(this, 0, pieceBorderTop, true),
				new FlipDimension(this, pieceLength, pieceSpace, true));
		actionMouseRegion[ACTION_ROTATE_CW] = new Rectangle(new FlipPoint(this,
				pieceLength, pieceBorderTop, true), new FlipDimension(this,
				pieceLength, pieceSpace, true));
		actionMouseRegion[ACTION_MOVE_LEFT] = new Rectangle(new FlipPoint(this, 0,
				pieceBorderTop + pieceSpace, true), new FlipDimension(this,
				pieceLength, pieceSpace, true));
		actionMouseRegion[ACTION_MOVE_RIGHT] = new Rectangle(new FlipPoint(this,
				pieceLength, pieceBorderTop + pieceSpace, true),
				new FlipDimension(this, pieceLength, pieceSpace, true));
		// The cancel region covers the whole control, and Action tells it apart by the meta
		// button.
		actionMouseRegion[ACTION_CANCEL] = new Rectangle(new FlipPoint(this, 0,
				pieceBorderTop, true), new FlipDimension(this, offsetV,
				offsetH, true));
		/* create action icon position. */
		iconPos = new Point[NUM_ACTIONS];
		iconPos[ACTION_FLIP] = new FlipPoint(this, pieceLength - 1,
				pieceBorderTop, true);
		iconPos[ACTION_DROP] = new FlipPoint(this, pieceLength - 1,
				pieceBorderTop + offsetH - 2, true);
		iconPos[ACTION_ROTATE_CCW] = new FlipPoint(this, 0, pieceBorderTop
				+ pieceSpace - 2, true);
		iconPos[ACTION_ROTATE_CW] = new FlipPoint(this, offsetV - 2,
				pieceBorderTop + pieceSpace - 2, true);
		iconPos[ACTION_MOVE_LEFT] = new FlipPoint(this, 0, pieceBorderTop
				+ pieceSpace, true);
		iconPos[ACTION_MOVE_RIGHT] = new FlipPoint(this, offsetV - 2, pieceBorderTop
				+ pieceSpace, true);
		ResetActions();
		/* get the piece in good position. */
		this.piece.SetOrientation(0);
		if (toBottom) {
			posPiece = new Point(18, 108);
			// The piece starts above the board edge, then is turned if too long for the entrance
			// and slid to the first column.
			this.piece.SetPosition(0, -2 - pieceSize);
			if (this.piece.MaxX() - this.piece.MinX() + 1 > entranceWidth)
				this.piece.Rotate(true);
			// These loops only shift towards 0; a piece whose MinX is already negative stays as it
			// is until the user moves it.
			while (this.piece.MinX() > 0)
				this.piece.Move(-1, 0);
		} else {
			posPiece = new Point(108, 18);
			this.piece.SetPosition(-2 - pieceSize, 0);
			if (this.piece.MaxY() - this.piece.MinY() + 1 > entranceWidth)
				this.piece.Rotate(true);
			while (this.piece.MinY() > 0)
				this.piece.Move(0, -1);
		}
		active = true;
		hide = false;
		SetEnableActions(true);
		Draw(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	public void finalize() {
		Dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics gc) {
		Draw(gc, 0, 0, false);
	}

	/**
	 * update is overridden so AWT does not clear the component first, which would flicker.
	 */
	public void update(Graphics gc) {
		Draw(gc, 0, 0, true);
	}
}
