/*
 * Models a falling-piece puzzle board that draws itself with AWT. Pieces are fed in through an
 * entrance and slide one cell per step under a gravity that points down or right. They can be
 * dropped out through an exit, and the board detects when piece cells exactly cover the goal
 * cells. Each move starts with an St_ call, made while boardState is IDLE, which sets the move up.
 * Repeated Co_ calls then advance it one step each, returning BUSY until they end with DONE_OK or
 * DONE_FAILED. The grid array, the piece slots and their positions are shared by the moves, the
 * drawing code and the StoreState/RestoreState undo snapshots.
 */
package fenvalio.dropsession;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

class BoardInstance extends ActionMap implements Undoable {

	/**
	 * Gravity direction: TO_BOTTOM moves pieces along +y, TO_RIGHT along +x; it also selects which
	 * entrance, exit and actions are live.
	 */
	static public final int TO_BOTTOM = 0;
	static public final int TO_RIGHT = 1;

	/**
	 * Results of one step of a move; BUSY means the caller must call the same Co_ method again.
	 */
	static public final int DONE_OK = 1;
	static public final int DONE_FAILED = 2;
	static public final int BUSY = 3;

	/**
	 * Indices into iconImg, so the image array given to the constructor needs at least NUM_IMAGES
	 * entries.
	 */
	static public final int IMG_FORCE_DOWN = 0;
	static public final int IMG_FORCE_RIGHT = 1;
	static public final int IMG_ROTATE_CW_NW = 2;
	static public final int IMG_ROTATE_CW_SE = 3;
	static public final int IMG_ROTATE_CCW_NW = 4;
	static public final int IMG_ROTATE_CCW_SE = 5;
	static public final int IMG_OPEN_EXIT_S = 6;
	static public final int IMG_OPEN_EXIT_E = 7;

	static public final int NUM_IMAGES = IMG_OPEN_EXIT_E + 1;

	/**
	 * Indices into imgPos; several share their value with an IMG_ constant, so POS_FORCE_N is 0
	 * and POS_FORCE_E is 1.
	 */
	static private final int POS_FORCE_N = IMG_FORCE_DOWN;
	static private final int POS_FORCE_E = IMG_FORCE_RIGHT;
	static private final int POS_FORCE_S = 2;
	static private final int POS_FORCE_W = 3;
	static private final int POS_ROTATE_NW = 4;
	static private final int POS_ROTATE_SE = 5;
	static private final int POS_OPEN_EXIT_S = IMG_OPEN_EXIT_S;
	static private final int POS_OPEN_EXIT_E = IMG_OPEN_EXIT_E;
	static private final int POS_ENTRANCE_N = 8;
	static private final int POS_ENTRANCE_W = 9;
	static private final int POS_EXIT_S = 10;
	static private final int POS_EXIT_E = 11;

	static private final int NUM_POSITIONS = POS_EXIT_E + 1;

	/**
	 * Which entrance or exit area Draw paints the pieces that lie outside the grid at;
	 * LOC_UNSPECIFIED means none was chosen.
	 */
	static private final int LOC_UNSPECIFIED = -1;
	static private final int LOC_TOP_ENTRANCE = 0;
	static private final int LOC_LEFT_ENTRANCE = 1;
	static private final int LOC_BOTTOM_EXIT = 2;
	static private final int LOC_RIGHT_EXIT = 3;

	static private final int NUM_LOCATIONS = LOC_RIGHT_EXIT + 1;

	/**
	 * Grid cell values are EMPTY (-1), a piece slot 0..maxPieces-1, or SOLID, which the
	 * constructor sets to maxPieces. That puts SOLID one past the last slot, so it can also index
	 * pieceGrav and the supporting side of pieceDep.
	 */
	static private final int EMPTY = -1;
	private int SOLID;

	/**
	 * piecePos values: ABSENT for an unused slot, ON_BOARD when every cell is in the grid,
	 * OFF_BOARD when it lies wholly outside (waiting to enter or fallen out), and HALFWAY when it
	 * straddles the edge.
	 */
	static private final int ABSENT = 0;
	static private final int ON_BOARD = 1;
	static private final int OFF_BOARD = 2;
	static private final int HALFWAY = 3;

	/**
	 * pieceGrav marks during a gravity step: 0 takes no part, LOOSE is not yet shown to be
	 * supported, FIXED0 was found supported this round, FIXED1 is supported with dependents still
	 * to scan, and FIXED2 is supported and scanned.
	 */
	static private final int LOOSE = 1;
	static private final int FIXED0 = 2;
	static private final int FIXED1 = 3;
	static private final int FIXED2 = 4;

	/**
	 * boardState values. IDLE is the only state that accepts a new move, SHUTDOWN and BOARD_EMPTY
	 * come from GetRemainingPiece, and the OPEN_EXIT_ states step through one opening of the exit.
	 */
	public static final int IDLE = 0;
	public static final int ROTATE_BOARD = 1;
	public static final int INSERT_PIECE = 2;
	public static final int OPEN_EXIT_FALLING1 = 3;
	public static final int OPEN_EXIT_FALLING2 = 4;
	public static final int OPEN_EXIT_GETPIECES1 = 5;
	public static final int OPEN_EXIT_GETPIECES2 = 6;
	public static final int OPEN_EXIT_DONE = 7;
	public static final int EXIT_BLOCKED = 8;
	public static final int ENTRANCE_BLOCKED = 9;
	public static final int SHUTDOWN = 10;
	public static final int BOARD_EMPTY = 11;
	public static final int GOAL_REACHED = 12;

	/**
	 * Action indices; Action() starts its scan at the orientation value, so their order matters.
	 */
	static private final int ACTION_OPEN_EXIT_S = 0;
	static private final int ACTION_OPEN_EXIT_E = 1;
	static private final int ACTION_ROTATE_BOARD_CCW = 2;
	static private final int ACTION_ROTATE_BOARD_CW = 3;

	static private final int NUM_ACTIONS = ACTION_ROTATE_BOARD_CW + 1;

	/**
	 * Grid cells stored row-major at x + XSize*y. A piece being inserted is written here only once
	 * it lands.
	 */
	int[] board;
	PieceInstance[] piece;
	/**
	 * Per-slot ABSENT/ON_BOARD/OFF_BOARD/HALFWAY value, kept in step with piece.
	 */
	int[] piecePos;

	boolean exitOpen;
	boolean entranceOpen;
	int orientation;
	int boardState;

	/**
	 * Set whenever something needs repainting and cleared at the end of Draw, so update() can skip
	 * an unchanged board.
	 */
	boolean changed;
	/**
	 * What the last Draw painted, so DrawOrientation can skip redrawing and Draw can clear a
	 * location that has emptied.
	 */
	int orientationDrawn;
	int locationDrawn;

	StringBuffer moveLog;

	UndoHandler undoHandler;

	BoardDefinition bd;
	int maxPieces;
	boolean logMoves;
	Image[] iconImg;

	Image boardImg = null;
	Image topEntranceImg = null;
	Image bottomExitImg = null;
	Image leftEntranceImg = null;
	Image rightExitImg = null;

	Rectangle[] actionMouseRegion;
	Point[] imgPos;
	Point[] locPos;
	Dimension[] locDim;

	/**
	 * pieceGrav has maxPieces+1 entries, the last for SOLID. pieceDep[p + q*maxPieces] is true
	 * when piece p rests on q. exitGrid maps up to four cells of depth across an exit to the piece
	 * occupying each one.
	 */
	int[] pieceGrav;
	boolean[] pieceDep;
	int[] exitGrid;

	/**
	 * Slot of the piece currently being inserted, chosen by St_InsertPiece and used by
	 * Co_InsertPiece.
	 */
	int newPiece;

	/**
	 * Offscreen buffer, created on the first Draw, sized to the grid plus a one-cell border at 18
	 * pixels per cell.
	 */
	Image offImage;
	Graphics offGraphics;

	/**
	 * Coordinates are given in units of 9 pixels, half an 18-pixel cell, so a width of 2*XSize
	 * spans XSize cells.
	 */
	static class ScaledRectangle extends Rectangle {
		ScaledRectangle(
			final int x,
			final int y,
			final int w,
			final int h) {
			this.x = x * 9;
			this.y = y * 9;
			width = w * 9;
			height = h * 9;
		}
	}

	static class ScaledPoint extends Point {
		ScaledPoint(
			final int x,
			final int y) {
			this.x = x * 9;
			this.y = y * 9;
		}
	}

	static class ScaledDimension extends Dimension {
		ScaledDimension(
			final int w,
			final int h) {
			width = w * 9;
			height = h * 9;
		}
	}

	/**
	 * Layout is computed once from the definition's sizes and exit widths. The board image is then
	 * built, and the board is reset to an empty IDLE grid.
	 */
	BoardInstance(
		final BoardDefinition bd,
		final int maxPieces,
		final BoardImageGenerator ibgen,
		final Image[] img) {
		iconImg = img;

		this.bd = bd;
		this.maxPieces = maxPieces;
		this.logMoves = false;
		SOLID = this.maxPieces;

		board = new int[this.bd.XSize() * this.bd.YSize()];
		piece = new PieceInstance[this.maxPieces];
		piecePos = new int[this.maxPieces];
		undoHandler = new UndoHandler(this);
		pieceGrav = new int[this.maxPieces + 1];
		pieceDep = new boolean[this.maxPieces * (this.maxPieces + 1)];
		// Four cells of depth per exit column or row, sized for the wider of the two exits because
		// both index the same array.
		exitGrid = new int[4 * ((this.bd.WidthBottomExit() >= this.bd.WidthRightExit()) ? this.bd.WidthBottomExit() : this.bd.WidthRightExit())];

		actionMouseRegion = new Rectangle[NUM_ACTIONS];
		// Clickable regions in half-cell units. The open-exit strips lie just past the far edge,
		// and the two rotate regions cover the board with an extension to the right or below.
		actionMouseRegion[ACTION_OPEN_EXIT_S] = new ScaledRectangle(8, 2 * this.bd.YSize() + 10, 2 * this.bd.XSize() + 4, 8);
		actionMouseRegion[ACTION_OPEN_EXIT_E] = new ScaledRectangle(2 * this.bd.XSize() + 10, 8, 8, 2 * this.bd.YSize() + 4);
		actionMouseRegion[ACTION_ROTATE_BOARD_CCW] = new ScaledRectangle(8, 8, 2 * this.bd.XSize() + 10, 2 * this.bd.YSize() + 2);
		actionMouseRegion[ACTION_ROTATE_BOARD_CW] = new ScaledRectangle(8, 8, 2 * this.bd.XSize() + 2, 2 * this.bd.YSize() + 10);

		imgPos = new Point[NUM_POSITIONS];
		imgPos[POS_FORCE_N] = new ScaledPoint(this.bd.XSize() + 8, 3);
		imgPos[POS_FORCE_E] = new ScaledPoint(2 * this.bd.XSize() + 13, this.bd.YSize() + 8);
		imgPos[POS_FORCE_S] = new ScaledPoint(this.bd.XSize() + 8, 2 * this.bd.YSize() + 13);
		imgPos[POS_FORCE_W] = new ScaledPoint(3, this.bd.YSize() + 8);
		imgPos[POS_ROTATE_NW] = new ScaledPoint(4, 4);
		imgPos[POS_ROTATE_SE] = new ScaledPoint(2 * this.bd.XSize() + 14, 2 * this.bd.YSize() + 14);
		imgPos[POS_OPEN_EXIT_S] = new ScaledPoint(2 * this.bd.XSize() - this.bd.WidthBottomExit() + 9, 2 * this.bd.YSize() + 13);
		imgPos[POS_OPEN_EXIT_E] = new ScaledPoint(2 * this.bd.XSize() + 13, 2 * this.bd.YSize() - this.bd.WidthRightExit() + 9);
		imgPos[POS_ENTRANCE_N] = new ScaledPoint(2, 0);
		imgPos[POS_ENTRANCE_W] = new ScaledPoint(0, 2);
		imgPos[POS_EXIT_S] = new ScaledPoint(2 * (this.bd.XSize() - this.bd.WidthBottomExit()) + 2, 2 * this.bd.YSize() + 2);
		imgPos[POS_EXIT_E] = new ScaledPoint(2 * this.bd.XSize() + 2, 2 * (this.bd.YSize() - this.bd.WidthRightExit()) + 2);

		locPos = new Point[NUM_LOCATIONS];
		locDim = new Dimension[NUM_LOCATIONS];
		locPos[LOC_TOP_ENTRANCE] = new ScaledPoint(10, 0);
		locDim[LOC_TOP_ENTRANCE] = new ScaledDimension(2 * this.bd.WidthTopEntrance(), 8);
		locPos[LOC_LEFT_ENTRANCE] = new ScaledPoint(0, 10);
		locDim[LOC_LEFT_ENTRANCE] = new ScaledDimension(8, 2 * this.bd.WidthLeftEntrance());
		locPos[LOC_BOTTOM_EXIT] = new ScaledPoint(2 * (this.bd.XSize() - this.bd.WidthBottomExit()) + 10, 2 * this.bd.YSize() + 12);
		locDim[LOC_BOTTOM_EXIT] = new ScaledDimension(2 * this.bd.WidthBottomExit(), 6);
		locPos[LOC_RIGHT_EXIT] = new ScaledPoint(2 * this.bd.XSize() + 12, 2 * (this.bd.YSize() - this.bd.WidthRightExit()) + 10);
		locDim[LOC_RIGHT_EXIT] = new ScaledDimension(6, 2 * this.bd.WidthRightExit());

		// Leaves 72-pixel margins on every side of the bordered grid; for example, a 6x6 board
		// gives 288x288 pixels.
		setSize((this.bd.XSize() + 10) * 18, (this.bd.YSize() + 10) * 18);

		MakeImages(ibgen);
		// Reset asserts BOARD_EMPTY, so this must be set before calling it.
		boardState = BOARD_EMPTY;
		Reset();
	}

	/**
	 * Returns the first action that is live in the current orientation and whose region holds the
	 * click, or NO_ACTION.
	 */
	int Action(final MouseEvent event) {
		for (int a = orientation; a < NUM_ACTIONS; a++) {
			if (ActionCanBeActive(a) && actionMouseRegion[a].contains(event.getPoint())) {
				return a;
			}
		}
		return NO_ACTION;
	}

	/**
	 * Open-exit-S and rotate-CCW belong to downward gravity, open-exit-E and rotate-CW to
	 * rightward gravity.
	 */
	boolean ActionCanBeActive(
		final int action) {
		switch (action) {
		case ACTION_OPEN_EXIT_S:
		case ACTION_ROTATE_BOARD_CCW:
			return orientation == BoardInstance.TO_BOTTOM;
		case ACTION_OPEN_EXIT_E:
		case ACTION_ROTATE_BOARD_CW:
			return orientation == BoardInstance.TO_RIGHT;
		default:
			return false;
		}
	}

	/**
	 * No bounds check: x and y must lie inside the grid.
	 */
	private final int Brd(
		final int x,
		final int y) {
		return board[x + bd.XSize() * y];
	}

	/**
	 * The goal is reached only when every grid cell holds a piece exactly where the profile is
	 * GOAL. A goal cell left empty, or a piece cell outside the goal, ends the check without
	 * changing the state.
	 */
	private void CheckGoalReached() {
		Assert.Check(boardState == IDLE);
		for (int x = bd.XSize(); --x >= 0; ) {
			for (int y = bd.YSize(); --y >= 0; ) {
				if (IsPiece(Brd(x, y)) != (bd.Profile(x, y) == BoardDefinition.GOAL)) {
					return;
				}
			}
		}
		boardState = GOAL_REACHED;
	}

	/**
	 * Pushes the new piece one cell along gravity, checking its shape against the grid and
	 * entrance without writing it to the grid. It returns BUSY after each push, DONE_OK once it
	 * lands fully on the grid, and DONE_FAILED if it stops while still outside or straddling the
	 * edge.
	 */
	public int Co_InsertPiece() {
		Assert.Check(boardState == INSERT_PIECE);
		boolean failed = false;
		PieceInstance pc = piece[newPiece];
		int minx = pc.MinX();
		int miny = pc.MinY();
		int maxx = pc.MaxX();
		int maxy = pc.MaxY();
		int result;

		// Only solid piece cells at y >= -1 can reach the grid check; the last-row test
		// short-circuits first, so y+1 is always a valid row.
		if (orientation == TO_BOTTOM) {
			for (int x = minx; x <= maxx; x++) {
				for (int y = miny; y <= maxy; y++) {
					// A piece cannot advance when a solid cell is on the last row, is above a
					// blocking board cell, or is two rows above the board with the entrance closed
					// or the next cell not an ENTRANCE cell.
					if (pc.IsSolid(x, y)
						&& (y == bd.YSize() - 1
						|| y >= -1 && DoesBlock(Brd(x, y + 1))
						|| y == -2 && (!entranceOpen || bd.Profile(x, y + 1) != BoardDefinition.ENTRANCE))) {
						failed = true;
					}
				}
			}
			if (!failed) {
				pc.Move(0, 1);
				// A piece counts as HALFWAY once its lowest cell reaches row -1. For example, a
				// two-row piece on rows -2..-1 is HALFWAY, but one on rows -3..-2 stays OFF_BOARD.
				if (pc.MinY() >= 0) {
					piecePos[newPiece] = ON_BOARD;
				} else if (pc.MaxY() >= -1) {
					piecePos[newPiece] = HALFWAY;
				}
			}
		} else {
			for (int x = minx; x <= maxx; x++) {
				for (int y = miny; y <= maxy; y++) {
					// Same three tests as the downward case with x and y swapped, for a piece
					// pushed in from the left.
					if (pc.IsSolid(x, y)
						&& (x == bd.XSize() - 1
						|| x >= -1 && DoesBlock(Brd(x + 1, y))
						|| x == -2 && (!entranceOpen || bd.Profile(x + 1, y) != BoardDefinition.ENTRANCE))) {
						failed = true;
					}
				}
			}
			if (!failed) {
				pc.Move(1, 0);
				if (pc.MinX() >= 0) {
					piecePos[newPiece] = ON_BOARD;
				} else if (pc.MaxX() >= -1) {
					piecePos[newPiece] = HALFWAY;
				}
			}
		}

		// A blocked push ends the insert. A piece fully on the grid lands, while anything still
		// outside leaves the entrance blocked with the piece kept in its slot.
		if (failed) {
			if (piecePos[newPiece] == ON_BOARD) {
				minx = pc.MinX();
				miny = pc.MinY();
				maxx = pc.MaxX();
				maxy = pc.MaxY();
				for (int sx = minx; sx <= maxx; sx++) {
					for (int sy = miny; sy <= maxy; sy++) {
						if (pc.IsSolid(sx, sy)) {
							SetBrd(sx, sy, newPiece);
						}
					}
				}

				boardState = IDLE;
				result = DONE_OK;

				// Move log entry: piece id, dash, orientation, then "+" and the column (or row for
				// rightward gravity) when above 0. For example, orientation 2 at column 3 gives
				// "<id>-2+3".
				final int place = (orientation == TO_BOTTOM) ? minx : miny;
				final StringBuffer mvs = new StringBuffer(pc.Definition().Id() + "-" + pc.Orientation());
				if (place > 0) {
					mvs.append("+" + place);
				}
				LogMove(mvs.toString());
				CheckGoalReached();
			} else {
				boardState = ENTRANCE_BLOCKED;
				result = DONE_FAILED;
			}
		} else {
			changed = true;
			result = BUSY;
		}
		return result;
	}

	public int Co_OpenExit() {
		Assert.Check(boardState == OPEN_EXIT_FALLING1 || boardState == OPEN_EXIT_FALLING2);

		// One gravity step, then the state records whether a fall has happened (FALLING2) and
		// whether it ended cleanly or with a piece stuck in the exit.
		final int result = DoGravityIter();
		switch (result) {
		case DONE_OK:
			// From FALLING1 no piece has moved since the last collection, so the opening is done.
			// From FALLING2, the pieces that fell out must still be collected through
			// GetExitedPiece.
			boardState = (boardState == OPEN_EXIT_FALLING1) ? OPEN_EXIT_DONE : OPEN_EXIT_GETPIECES1;
			LogMove("O");
			break;
		case DONE_FAILED:
			// A DONE_FAILED from FALLING1 means a piece straddles the exit and nothing moved, so
			// the exit is reported blocked.
			boardState = (boardState == OPEN_EXIT_FALLING1) ? EXIT_BLOCKED : OPEN_EXIT_GETPIECES2;
			break;
		case BUSY:
			boardState = OPEN_EXIT_FALLING2;
			changed = true;
			break;
		default:
			Assert.Check(false);
		}
		return result;
	}

	public int Co_RotateBoard() {
		Assert.Check(boardState == ROTATE_BOARD);
		// Any result other than DONE_OK or BUSY fails the assertion; the move is logged only after
		// the pieces come to rest.
		final int result = DoGravityIter();
		switch (result) {
		case DONE_OK:
			boardState = IDLE;
			LogMove("R");
			CheckGoalReached();
			break;
		case BUSY:
			changed = true;
			break;
		default:
			Assert.Check(false);
		}
		return result;
	}

	/**
	 * Allocates a snapshot with arrays the same lengths as the live ones, ready for StoreState.
	 */
	public Object CreateEmptyState() {
		final State st = new State();
		st.board = new int[board.length];
		st.piece = new PieceInstance[piece.length];
		st.piecePos = new int[piecePos.length];
		return st;
	}

	final BoardDefinition Definition() {
		return bd;
	}

	/**
	 * Releases the offscreen graphics, the board images and every piece, leaving piece null.
	 */
	public void Dispose() {
		if (offGraphics != null) {
			offGraphics.dispose();
			offGraphics = null;
		}
		FlushImages();
		if (piece != null) {
			for (int i = 0; i < piece.length; i++) {
				if (piece[i] != null) {
					piece[i].Dispose();
					piece[i] = null;
				}
			}
			piece = null;
		}
	}

	/**
	 * Moves every unsupported piece one cell along gravity. Support is a chain of rest-on links,
	 * built from the grid and the exit area, that reaches SOLID. It returns BUSY if anything
	 * moved, DONE_FAILED if all rest with a piece still straddling the edge, and DONE_OK
	 * otherwise.
	 */
	private int DoGravityIter() {
		int x;
		int y;
		int xs;
		int ys;
		int p;
		int q;

		for (int i = 0; i < (maxPieces * (maxPieces + 1)); i++) {
			pieceDep[i] = false;
		}
		for (x = 0; x < bd.XSize(); x++) {
			for (y = 0; y < bd.YSize(); y++) {
				p = Brd(x, y);
				if (!IsPiece(p)) {
					continue;
				}
				if (orientation == TO_BOTTOM) {
					xs = x;
					ys = y + 1;
				} else {
					xs = x + 1;
					ys = y;
				}
				if (xs >= bd.XSize() || ys >= bd.YSize()) {
					// The cell past the far edge is read from the profile. An open exit cell gives
					// no support, while anything else there acts as SOLID, holding a piece on the
					// wall or closed exit.
					q = (bd.Profile(xs, ys) == BoardDefinition.EXIT) && exitOpen ? EMPTY : SOLID;
				} else {
					q = Brd(xs, ys);
				}
				Assert.Check(p >= 0 && p < maxPieces);
				Assert.Check(q == EMPTY || q >= 0 && q <= maxPieces);
				// Records that p rests on q, where q may be another piece or SOLID; cells of the
				// same piece are skipped.
				if (q != EMPTY && p != q) {
					pieceDep[p + q * maxPieces] = true;
				}
			}
		}

		// Cells of pieces already partway through the open exit are not in the grid, so rest-on
		// links between them come from the piece shapes. These are read over the last row plus
		// three rows beyond it, across the exit width at the far end.
		if (exitOpen) {
			if (orientation == TO_BOTTOM) {
				for (int i = 0; i < 4 * bd.WidthBottomExit(); i++) {
					exitGrid[i] = EMPTY;
				}
				for (p = 0; p < maxPieces; p++) {
					if (piece[p] != null
						&& piecePos[p] != OFF_BOARD
						&& piece[p].MaxY() >= bd.YSize() - 1) {
						for (x = 0; x < bd.WidthBottomExit(); x++) {
							for (y = 0; y < 4; y++) {
								if (piece[p].IsSolid(bd.XSize() - bd.WidthBottomExit() + x, bd.YSize() - 1 + y)) {
									exitGrid[x * 4 + y] = p;
								}
							}
						}
					}
				}
				// Within the exit lane a piece rests on a different piece directly beyond it;
				// depth 3 has nothing beyond it to check.
				for (x = 0; x < bd.WidthBottomExit(); x++) {
					for (y = 0; y < 3; y++) {
						p = exitGrid[x * 4 + y];
						if (IsPiece(p)) {
							q = exitGrid[x * 4 + y + 1];
							if (IsPiece(q) && p != q) {
								pieceDep[p + q * maxPieces] = true;
							}
						}
					}
				}
			} else {
				for (int i = 0; i < 4 * bd.WidthRightExit(); i++) {
					exitGrid[i] = EMPTY;
				}
				for (p = 0; p < maxPieces; p++) {
					if (piece[p] != null
						&& piecePos[p] != OFF_BOARD
						&& piece[p].MaxX() >= bd.XSize() - 1) {
						for (y = 0; y < bd.WidthRightExit(); y++) {
							for (x = 0; x < 4; x++) {
								if (piece[p].IsSolid(bd.XSize() - 1 + x, bd.YSize() - bd.WidthRightExit() + y)) {
									exitGrid[x + y * 4] = p;
								}
							}
						}
					}
				}
				for (y = 0; y < bd.WidthRightExit(); y++) {
					for (x = 0; x < 3; x++) {
						p = exitGrid[x + y * 4];
						if (IsPiece(p)) {
							q = exitGrid[x + 1 + y * 4];
							if (IsPiece(q) && p != q) {
								pieceDep[p + q * maxPieces] = true;
							}
						}
					}
				}
			}
		}

		// Absent and OFF_BOARD pieces get 0, so they neither move nor hold anything up.
		for (int i = 0; i < maxPieces; i++) {
			pieceGrav[i] = piece[i] != null && piecePos[i] != OFF_BOARD ? LOOSE : 0;
		}
		pieceGrav[SOLID] = FIXED1;

		// spread "fixed" from the solid walls to every piece resting on a fixed one
		for (boolean changed = true; changed; ) {
			changed = false;
			// Example: piece 0 on the floor, piece 1 on piece 0, piece 2 floating. Round 1 fixes
			// 0, round 2 fixes 1, round 3 scans 1 and finds nothing, and round 4 sees no FIXED1
			// and stops. Piece 2 stays LOOSE and falls.
			for (q = 0; q <= maxPieces; q++) {
				if (pieceGrav[q] == FIXED1) {
					for (p = 0; p < maxPieces; p++) {
						if (pieceGrav[p] == LOOSE && pieceDep[p + q * maxPieces]) {
							pieceGrav[p] = FIXED0;
						}
					}
					changed = true;
					pieceGrav[q] = FIXED2;
				}
			}
			for (p = 0; p < maxPieces; p++) {
				if (pieceGrav[p] == FIXED0) {
					pieceGrav[p] = FIXED1;
				}
			}
		}

		boolean moved = false;
		for (p = 0; p < maxPieces; p++) {
			if (pieceGrav[p] == LOOSE) {
				final PieceInstance pc = piece[p];
				if (orientation == TO_BOTTOM) {
					pc.Move(0, 1);
					if (pc.MaxY() >= bd.YSize()) {
						// Example with YSize 6: after the move, a piece on rows 5..6 has MaxY 6
						// and MinY 5, so it is HALFWAY. It becomes OFF_BOARD once MinY reaches 7.
						piecePos[p] = pc.MinY() >= bd.YSize() + 1 ? OFF_BOARD : HALFWAY;
					}
				} else {
					pc.Move(1, 0);
					if (pc.MaxX() >= bd.XSize()) {
						piecePos[p] = pc.MinX() >= bd.XSize() + 1 ? OFF_BOARD : HALFWAY;
					}
				}
				moved = true;
			}
		}

		// Scanning from the far end moves each cell into a slot already processed, so no cell of a
		// piece is shifted twice in one step.
		for (x = bd.XSize(); --x >= 0; ) {
			for (y = bd.YSize(); --y >= 0; ) {
				p = Brd(x, y);
				if (IsPiece(p) && pieceGrav[p] == LOOSE) {
					SetBrd(x, y, EMPTY);
					if (orientation == TO_BOTTOM) {
						// A cell moving past the last row or column simply leaves the grid; the
						// piece's own coordinates keep tracking it.
						if (y < bd.YSize() - 1) {
							SetBrd(x, y + 1, p);
						}
					} else if (x < bd.XSize() - 1) {
						SetBrd(x + 1, y, p);
					}
				}
			}
		}

		if (moved) {
			return BUSY;
		}
		// Nothing moved yet a piece straddles the edge, so it is stuck in the exit.
		for (p = 0; p < maxPieces; p++) {
			if (piecePos[p] == HALFWAY) {
				return DONE_FAILED;
			}
		}
		return DONE_OK;
	}

	/**
	 * Any piece slot or SOLID blocks; only EMPTY lets a piece through.
	 */
	private final boolean DoesBlock(
		final int p) {
		return p >= 0;
	}

	/**
	 * Draws the board and closed gates into the offscreen buffer and blits it at 72 pixels in. The
	 * buffer's top-left corner is then reused to compose the pieces outside the grid, before the
	 * orientation arrows and actions are drawn.
	 */
	public synchronized void Draw(final Graphics g, final int dx, final int dy, final boolean optimize) {
		int i;

		if (optimize && !changed) {
			return;
		}
		if (offGraphics == null) {
			offImage = createImage((bd.XSize() + 2) * 18, (bd.YSize() + 2) * 18);
			offGraphics = offImage.getGraphics();
		}

		offGraphics.drawImage(boardImg, 0, 0, null);

		// A gate image is drawn unless that gate is open and is the one on the current gravity
		// side; an open entrance or exit shows the bare board.
		if (!entranceOpen || orientation != TO_BOTTOM) {
			offGraphics.drawImage(topEntranceImg, imgPos[POS_ENTRANCE_N].x, imgPos[POS_ENTRANCE_N].y, null);
		}

		if (!entranceOpen || orientation != TO_RIGHT) {
			offGraphics.drawImage(leftEntranceImg, imgPos[POS_ENTRANCE_W].x, imgPos[POS_ENTRANCE_W].y, null);
		}

		if (!exitOpen || orientation != TO_BOTTOM) {
			offGraphics.drawImage(bottomExitImg, imgPos[POS_EXIT_S].x, imgPos[POS_EXIT_S].y, null);
		}

		if (!exitOpen || orientation != TO_RIGHT) {
			offGraphics.drawImage(rightExitImg, imgPos[POS_EXIT_E].x, imgPos[POS_EXIT_E].y, null);
		}

		for (i = 0; i < maxPieces; i++) {
			if (piecePos[i] == ON_BOARD || piecePos[i] == HALFWAY) {
				// Pieces are offset 18 pixels for the border row and column around the grid.
				piece[i].Draw(offGraphics, 18, 18);
			}
		}

		g.drawImage(offImage, dx + 72, dy + 72, null);

		// The board is already on screen, so the buffer corner can serve as scratch; the next Draw
		// paints boardImg over it first.
		offGraphics.setColor(getBackground());
		offGraphics.fillRect(0, 0, 72, 72);

		// The first outside piece decides the location, and every outside piece is drawn relative
		// to that same area.
		int location = LOC_UNSPECIFIED;
		for (i = 0; i < maxPieces; i++) {
			if (piecePos[i] == HALFWAY || piecePos[i] == OFF_BOARD) {
				if (location == LOC_UNSPECIFIED) {
					if (piece[i].MinY() < 0) {
						location = LOC_TOP_ENTRANCE;
					} else if (piece[i].MinX() < 0) {
						location = LOC_LEFT_ENTRANCE;
					} else if (piece[i].MaxY() >= bd.YSize()) {
						location = LOC_BOTTOM_EXIT;
					} else if (piece[i].MaxX() >= bd.XSize()) {
						location = LOC_RIGHT_EXIT;
					}
				}
				// 90 is the screen position of grid cell 0 (72 margin plus 18 border); subtracting
				// locPos puts the location's top-left at the buffer origin.
				piece[i].Draw(offGraphics, 90 - locPos[location].x, 90 - locPos[location].y);
			}
		}

		// when nothing is outside the board, redraw the previous location once to clear it
		final int drawLocation = (location != LOC_UNSPECIFIED) ? location : locationDrawn;
		if (drawLocation != LOC_UNSPECIFIED) {
			g.drawImage(
				offImage,
				dx + locPos[drawLocation].x,
				dy + locPos[drawLocation].y,
				dx + locPos[drawLocation].x + locDim[drawLocation].width,
				dy + locPos[drawLocation].y + locDim[drawLocation].height,
				0,
				0,
				locDim[drawLocation].width,
				locDim[drawLocation].height,
				null);
		}
		// Remembered so that the next Draw, finding nothing outside, repaints this area from the
		// cleared scratch.
		locationDrawn = location;

		DrawOrientation(g, dx, dy, optimize);
		DrawActions(g, dx, dy, optimize);
		changed = false;
	}

	/**
	 * Draws at the origin through a Graphics obtained and disposed here.
	 */
	public void Draw(final boolean optimize) {
		final Graphics g = getGraphics();
		Draw(g, 0, 0, optimize);
		g.dispose();
	}

	/**
	 * Shows arrows on the two sides along gravity and blanks the two 36-pixel (two-cell) arrow
	 * squares across it.
	 */
	public void DrawOrientation(final Graphics g, final int dx, final int dy, final boolean optimize) {
		if (optimize && orientation == orientationDrawn) {
			return;
		}
		g.setColor(getBackground());
		if (orientation == TO_BOTTOM) {
			g.drawImage(iconImg[IMG_FORCE_DOWN], dx + imgPos[POS_FORCE_N].x, dy + imgPos[POS_FORCE_N].y, null);
			g.drawImage(iconImg[IMG_FORCE_DOWN], dx + imgPos[POS_FORCE_S].x, dy + imgPos[POS_FORCE_S].y, null);
			g.fillRect(dx + imgPos[POS_FORCE_W].x, dy + imgPos[POS_FORCE_W].y,
				36, 36);
			g.fillRect(dx + imgPos[POS_FORCE_E].x, dy + imgPos[POS_FORCE_E].y,
				36, 36);
		} else {
			g.drawImage(iconImg[IMG_FORCE_RIGHT], dx + imgPos[POS_FORCE_W].x, dy + imgPos[POS_FORCE_W].y, null);
			g.drawImage(iconImg[IMG_FORCE_RIGHT], dx + imgPos[POS_FORCE_E].x, dy + imgPos[POS_FORCE_E].y, null);
			g.fillRect(dx + imgPos[POS_FORCE_N].x, dy + imgPos[POS_FORCE_N].y,
				36, 36);
			g.fillRect(dx + imgPos[POS_FORCE_S].x, dy + imgPos[POS_FORCE_S].y,
				36, 36);
		}
		orientationDrawn = orientation;
	}

	void DumpMoves() {
		if (logMoves) {
			System.out.println(moveLog);
		}
	}

	/**
	 * Closes the exit and returns to IDLE, then checks the goal.
	 */
	public void End_OpenExit() {
		Assert.Check(boardState == OPEN_EXIT_DONE);
		exitOpen = false;
		changed = true;
		boardState = IDLE;
		CheckGoalReached();
	}

	final boolean EntranceOpen() {
		return entranceOpen;
	}

	/**
	 * Both open-exit actions map to one command and both rotations to another; the direction comes
	 * from the orientation.
	 */
	int ExecuteAction(
		final int action) {
		switch (action) {
		case ACTION_OPEN_EXIT_S:
		case ACTION_OPEN_EXIT_E:
			return PuzzleControl.CMD_OPEN_EXIT;
		case ACTION_ROTATE_BOARD_CW:
		case ACTION_ROTATE_BOARD_CCW:
			return PuzzleControl.CMD_ROTATE_BOARD;
		default:
			Assert.Check(false);
			return PuzzleControl.NO_CMD;
		}
	}

	private void FlushImages() {
		if (boardImg != null) {
			boardImg.flush();
			boardImg = null;
		}
		if (topEntranceImg != null) {
			topEntranceImg.flush();
			topEntranceImg = null;
		}
		if (leftEntranceImg != null) {
			leftEntranceImg.flush();
			leftEntranceImg = null;
		}
		if (bottomExitImg != null) {
			bottomExitImg.flush();
			bottomExitImg = null;
		}
		if (rightExitImg != null) {
			rightExitImg.flush();
			rightExitImg = null;
		}
	}

	/**
	 * Hands out one fallen piece per call, freeing its slot; the caller repeats until null. On
	 * null the state moves on: back to FALLING1 to keep falling, to the end of the opening, or to
	 * EXIT_BLOCKED.
	 */
	public PieceInstance GetExitedPiece() {
		Assert.Check(boardState == OPEN_EXIT_FALLING2 || boardState == OPEN_EXIT_GETPIECES1 || boardState == OPEN_EXIT_GETPIECES2);

		int i;
		for (i = 0; i < maxPieces && piecePos[i] != OFF_BOARD; i++) {
			;
		}
		if (i == maxPieces) {
			switch (boardState) {
			case OPEN_EXIT_FALLING2:
				boardState = OPEN_EXIT_FALLING1;
				break;
			case OPEN_EXIT_GETPIECES1:
				// End_OpenExit asserts OPEN_EXIT_DONE, so the state is set first.
				boardState = OPEN_EXIT_DONE;
				End_OpenExit();
				break;
			case OPEN_EXIT_GETPIECES2:
				boardState = EXIT_BLOCKED;
				break;
			default:
				break;
			}
			return null;
		}
		piecePos[i] = ABSENT;
		final PieceInstance pc = piece[i];
		piece[i] = null;
		changed = true;
		return pc;
	}

	/**
	 * Takes pieces off one per call in slot order and puts the board in SHUTDOWN. When none remain
	 * it returns null and sets BOARD_EMPTY, which Reset requires.
	 */
	public PieceInstance GetRemainingPiece() {
		boardState = SHUTDOWN;
		int x;
		for (x = 0; x < maxPieces && piece[x] == null; x++) {
			;
		}
		final PieceInstance result;
		if (x == maxPieces) {
			boardState = BOARD_EMPTY;
			result = null;
		} else {
			piecePos[x] = ABSENT;
			result = piece[x];
			piece[x] = null;
		}
		return result;
	}

	public UndoHandler GetUndoHandler() {
		return undoHandler;
	}

	void HideAction(
		final int action,
		final Graphics g,
		final int dx,
		final int dy) {
		// Blanks the 18-pixel icon squares the matching ShowAction drew.
		g.setColor(getBackground());
		switch (action) {
		case ACTION_OPEN_EXIT_S:
			g.fillRect(dx + imgPos[POS_OPEN_EXIT_S].x, dy + imgPos[POS_OPEN_EXIT_S].y, 18, 18);
			break;
		case ACTION_OPEN_EXIT_E:
			g.fillRect(dx + imgPos[POS_OPEN_EXIT_E].x, dy + imgPos[POS_OPEN_EXIT_E].y, 18, 18);
			break;
		case ACTION_ROTATE_BOARD_CCW:
		case ACTION_ROTATE_BOARD_CW:
			g.fillRect(dx + imgPos[POS_ROTATE_NW].x, dy + imgPos[POS_ROTATE_NW].y, 18, 18);
			g.fillRect(dx + imgPos[POS_ROTATE_SE].x, dy + imgPos[POS_ROTATE_SE].y, 18, 18);
			break;
		default:
			break;
		}
	}

	/**
	 * Piece slots are 0..SOLID-1; EMPTY and SOLID are excluded.
	 */
	private final boolean IsPiece(
		final int p) {
		return p >= 0 && p < SOLID;
	}

	/**
	 * Reads the definition's profile rather than the grid, treating SOLID and BORDER as walls.
	 */
	private final boolean IsSolid(
		final int x,
		final int y) {
		final int brd = bd.Profile(x, y);
		return brd == BoardDefinition.SOLID || brd == BoardDefinition.BORDER;
	}

	/**
	 * Entries are space-separated and kept only while logging is on; moveLog is created by Reset.
	 */
	private void LogMove(
		final String mv) {
		if (logMoves) {
			if (moveLog.length() > 0) {
				moveLog.append(" ");
			}
			moveLog.append(mv);
		}
	}

	/**
	 * Replaces the five board images from the generator after pointing it at this board's
	 * definition; synchronized with Draw.
	 */
	public synchronized void MakeImages(
		final BoardImageGenerator ibgen) {
		FlushImages();
		ibgen.SetBoard(bd);
		boardImg = ibgen.GetBoardImage();
		topEntranceImg = ibgen.GetTopEntranceImage();
		leftEntranceImg = ibgen.GetLeftEntranceImage();
		bottomExitImg = ibgen.GetBottomExitImage();
		rightExitImg = ibgen.GetRightExitImage();
	}

	final int Orientation() {
		return orientation;
	}

	/**
	 * O opens the exit and U rotates, each picking the action that is live for the current
	 * orientation. Other keys return null without consuming the event.
	 */
	KeyEventResult ProcessKey(
		final KeyEvent event) {
		int action;
		switch (event.getKeyCode()) {
		case KeyEvent.VK_O:
			action = (orientation == TO_BOTTOM) ? ACTION_OPEN_EXIT_S : ACTION_OPEN_EXIT_E;
			break;
		case KeyEvent.VK_U:
			action = (orientation == TO_BOTTOM) ? ACTION_ROTATE_BOARD_CCW : ACTION_ROTATE_BOARD_CW;
			break;
		default:
			return null;
		}
		event.consume();
		return new KeyEventResult(EXECUTE_ACTION, action);
	}

	/**
	 * Rebuilds the grid from the profile, where GOAL cells start EMPTY because the goal matters
	 * only to CheckGoalReached. It then frees every slot and restores the start conditions: exit
	 * closed, entrance open, downward gravity, IDLE and an empty move log.
	 */
	public void Reset() {
		Assert.Check(boardState == BOARD_EMPTY);
		for (int x = 0; x < bd.XSize(); x++) {
			for (int y = 0; y < bd.YSize(); y++) {
				// Only EMPTY, GOAL and SOLID are allowed inside the board; any other value
				// fails the assertion.
				switch (bd.Profile(x, y)) {
				case BoardDefinition.EMPTY:
					SetBrd(x, y, EMPTY);
					break;
				case BoardDefinition.GOAL:
					SetBrd(x, y, EMPTY);
					break;
				case BoardDefinition.SOLID:
					SetBrd(x, y, SOLID);
					break;
				default:
					Assert.Check(false);
				}
			}
		}
		for (int p = 0; p < maxPieces; p++) {
			piece[p] = null;
			piecePos[p] = ABSENT;
		}
		exitOpen = false;
		entranceOpen = true;
		orientation = TO_BOTTOM;

		boardState = IDLE;
		changed = true;
		moveLog = new StringBuffer();
	}

	/**
	 * Restores a snapshot taken by StoreState. The piece array is copied back first, so the pieces
	 * restored to undoLevel are the ones present at the snapshot.
	 */
	public void RestoreState(
		final Object object,
		final int undoLevel) {
		final State st = (State) object;
		System.arraycopy(st.board, 0, board, 0, board.length);
		System.arraycopy(st.piece, 0, piece, 0, piece.length);
		for (int i = 0; i < piece.length; i++) {
			if (piece[i] != null) {
				piece[i].GetUndoHandler().RestoreState(undoLevel);
			}
		}
		System.arraycopy(st.piecePos, 0, piecePos, 0, piecePos.length);
		exitOpen = st.exitOpen;
		entranceOpen = st.entranceOpen;
		orientation = st.orientation;
		boardState = st.boardState;
		changed = true;
	}

	/**
	 * Same indexing as Brd, also without bounds checks.
	 */
	private final void SetBrd(
		final int x,
		final int y,
		final int value) {
		board[x + bd.XSize() * y] = value;
	}

	/**
	 * Unless the definition allows building up to the entrance, the entrance stays open only if no
	 * piece cell sits in the new entry lane. That lane is the first WidthTopEntrance columns over
	 * all rows for downward gravity, or the first WidthLeftEntrance rows over all columns for
	 * rightward gravity.
	 */
	private void SetEntranceAfterRotate() {
		if (!bd.BuildToEntrance()) {
			final int w;
			final int h;
			if (orientation == TO_BOTTOM) {
				w = bd.WidthTopEntrance();
				h = bd.YSize();
			} else {
				w = bd.XSize();
				h = bd.WidthLeftEntrance();
			}
			entranceOpen = true;
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					if (IsPiece(Brd(x, y))) {
						entranceOpen = false;
					}
				}
			}
		} else {
			entranceOpen = true;
		}
	}

	void SetLogMoves(
		final boolean en) {
		logMoves = en;
	}

	/**
	 * Draws the icon for an action at its imgPos; a rotation draws both corner icons.
	 */
	void ShowAction(
		final int action,
		final Graphics g,
		final int dx,
		final int dy) {
		switch (action) {
		case ACTION_OPEN_EXIT_S:
			g.drawImage(iconImg[IMG_OPEN_EXIT_S], dx + imgPos[POS_OPEN_EXIT_S].x, dy + imgPos[POS_OPEN_EXIT_S].y, null);
			break;
		case ACTION_OPEN_EXIT_E:
			g.drawImage(iconImg[IMG_OPEN_EXIT_E], dx + imgPos[POS_OPEN_EXIT_E].x, dy + imgPos[POS_OPEN_EXIT_E].y, null);
			break;
		case ACTION_ROTATE_BOARD_CCW:
			g.drawImage(iconImg[IMG_ROTATE_CCW_NW], dx + imgPos[POS_ROTATE_NW].x, dy + imgPos[POS_ROTATE_NW].y, null);
			g.drawImage(iconImg[IMG_ROTATE_CCW_SE], dx + imgPos[POS_ROTATE_SE].x, dy + imgPos[POS_ROTATE_SE].y, null);
			break;
		case ACTION_ROTATE_BOARD_CW:
			g.drawImage(iconImg[IMG_ROTATE_CW_NW], dx + imgPos[POS_ROTATE_NW].x, dy + imgPos[POS_ROTATE_NW].y, null);
			g.drawImage(iconImg[IMG_ROTATE_CW_SE], dx + imgPos[POS_ROTATE_SE].x, dy + imgPos[POS_ROTATE_SE].y, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the piece in the first free slot as OFF_BOARD, so Draw shows it outside the grid until
	 * Co_InsertPiece pushes it in. A free slot must exist.
	 */
	public void St_InsertPiece(
		final PieceInstance pc) {
		Assert.Check(boardState == IDLE);
		boardState = INSERT_PIECE;
		int i;
		for (i = 0; i < maxPieces && piece[i] != null; i++) {
			;
		}
		Assert.Check(i < maxPieces);
		newPiece = i;
		piece[newPiece] = pc;
		piecePos[newPiece] = OFF_BOARD;
	}

	/**
	 * Opening the exit makes the out-of-grid neighbour along gravity non-supporting in
	 * DoGravityIter, so pieces can fall through.
	 */
	public void St_OpenExit() {
		Assert.Check(boardState == IDLE);
		boardState = OPEN_EXIT_FALLING1;
		exitOpen = true;
		changed = true;
	}

	public void St_RotateBoard() {
		Assert.Check(boardState == IDLE);
		boardState = ROTATE_BOARD;
		orientation = (orientation == TO_BOTTOM) ? TO_RIGHT : TO_BOTTOM;
		// The entrance is rechecked after the orientation flips but before any piece falls, so the
		// lane is tested at the pre-fall positions.
		SetEntranceAfterRotate();
		changed = true;
	}

	final int State() {
		return boardState;
	}

	/**
	 * Copies the grid, slot states and flags into a snapshot from CreateEmptyState. Pieces are
	 * stored by reference, while each piece saves its own position through its own undo handler.
	 */
	public void StoreState(
		final Object object) {
		final State st = (State) object;
		System.arraycopy(board, 0, st.board, 0, board.length);
		System.arraycopy(piece, 0, st.piece, 0, piece.length);
		for (int i = 0; i < piece.length; i++) {
			if (piece[i] != null) {
				piece[i].GetUndoHandler().StoreState();
			}
		}
		System.arraycopy(piecePos, 0, st.piecePos, 0, piecePos.length);
		st.exitOpen = exitOpen;
		st.entranceOpen = entranceOpen;
		st.orientation = orientation;
		st.boardState = boardState;
	}

	/**
	 * Frees the buffers and pieces if the board is collected without an explicit Dispose.
	 */
	@Override
    public void finalize() {
		Dispose();
	}

	@Override
    public void paint(
		final Graphics g) {
		Draw(g, 0, 0, false);
	}

	/**
	 * Repaints only when changed is set, unlike paint, which always draws everything.
	 */
	@Override
    public void update(
		final Graphics g) {
		Draw(g, 0, 0, true);
	}

	/**
	 * Snapshot of the board fields saved for undo.
	 */
	class State {
		int[] board;
		PieceInstance[] piece;
		Object[] pieceState;
		int[] piecePos;
		boolean exitOpen;
		boolean entranceOpen;
		int orientation;
		int boardState;
	}
}
