package fenvalio.dropsession;

import java.awt.Color;

/**
 * The puzzle data built into the applet: image file names, piece definitions and puzzle sets.
 */
class DefaultPuzzles {
	/** Pieces are at most 3 cells wide and high; the nice piece image is 90*3 by 144*3. */
	private static final PieceDefinition[] pieceDefs = {
		new PieceDefinition(1, 0, new int[] { 1 }, Color.red),
		new PieceDefinition(3, 1, new int[] {
			1, 0, 0,
			1, 0, 0,
			1, 0, 0 }, Color.green),
		new PieceDefinition(2, 2, new int[] {
			1, 0,
			1, 1 }, Color.yellow),
		new PieceDefinition(3, 3, new int[] {
			1, 0, 0,
			1, 0, 0,
			1, 1, 0 }, Color.cyan)
	};

	/**
	 * Profiles hold BoardDefinition.EMPTY (0), GOAL (1) and SOLID (2) row by row. Piece lists
	 * hold indexes into pieceDefs.
	 */
	private static final PuzzleSetDefinition[] puzzleSets = {
		new PuzzleSetDefinition("Introduction", "easy", 0, 0,
			TextBoard.ENDMSG_TUTORIAL, new PuzzleDefinition[] {
			new PuzzleDefinition("First drop",
				new BoardDefinition(3, 3, 3, 1, 1, 1, true, new byte[] {
					0, 0, 0,
					0, 0, 0,
					1, 1, 1 }),
				new byte[] { 1 }, 101),
			new PuzzleDefinition("Turning",
				new BoardDefinition(3, 3, 1, 1, 1, 1, true, new byte[] {
					0, 0, 0,
					0, 0, 0,
					0, 0, 1 }),
				new byte[] { 0 }, 202),
			new PuzzleDefinition("Way out",
				new BoardDefinition(3, 2, 1, 1, 1, 1, true, new byte[] {
					0, 0, 0,
					0, 1, 0 }),
				new byte[] { 0, 0 }, 303)
		}),
		new PuzzleSetDefinition("Dropsession", "medium", 0, 0,
			TextBoard.ENDMSG_REALEND, new PuzzleDefinition[] {
			new PuzzleDefinition("Stopper",
				new BoardDefinition(4, 3, 2, 1, 1, 1, true, new byte[] {
					0, 0, 0, 0,
					0, 1, 0, 0,
					0, 1, 1, 0 }),
				new byte[] { 0, 2 }, 412),
			new PuzzleDefinition("No building",
				new BoardDefinition(3, 3, 1, 1, 1, 1, false, new byte[] {
					0, 0, 0,
					0, 0, 1,
					1, 1, 1 }),
				new byte[] { 0, 0, 0, 0 }, 523),
			new PuzzleDefinition("Mirror",
				new BoardDefinition(4, 4, 3, 2, 2, 2, true, new byte[] {
					0, 0, 0, 0,
					0, 0, 0, 1,
					0, 0, 0, 1,
					0, 0, 1, 1 }),
				new byte[] { 3 }, 634)
		})
	};

	/** The basic block images, each 90x18: five 18 pixel tile types side by side. */
	static String[] FilenameBBlock() {
		return new String[] { "blocks.gif" };
	}

	static String FilenameNiceBoard() {
		return "niceboard.gif";
	}

	/**
	 * Any image whose path contains "nice" is held back by the test host until its gate opens.
	 */
	static String FilenameNicePieces() {
		return "nicepieces.gif";
	}

	/**
	 * Puzzles name their pieces as indexes into this array, so reordering it changes the pieces of
	 * every puzzle, and an index past its end throws when that puzzle starts.
	 */
	static PieceDefinition[] PieceDefs() {
		return pieceDefs;
	}

	/**
	 * Hands out the array itself, not a copy, so a change made through it reaches every later
	 * caller. RulesTest therefore puts its own sets on the applet instead.
	 */
	static PuzzleSetDefinition[] PuzzleSets() {
		return puzzleSets;
	}
}
