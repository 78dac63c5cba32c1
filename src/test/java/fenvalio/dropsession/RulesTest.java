/*
 * Checks the game's rules with one TestHost shared by every test, opened once before the class and
 * disposed after it. Play swaps the applet's puzzle sets for the given ones and starts a puzzle on
 * the event thread, so each test begins on a fresh puzzle whatever the previous test left; keys
 * then drive it. Sets builds small one-puzzle boards of single-cell pieces, and Occupied reads the
 * board back as text for comparison. The code test uses PuzzleCode alone.
 */
package fenvalio.dropsession;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, played through the applet's own puzzle control. */
public class RulesTest {
	static TestHost host;

	@BeforeClass
	public static void Open() throws Exception {
		host = new TestHost();
	}

	@AfterClass
	public static void Close() throws Exception {
		host.Close();
	}

	static PuzzleControl Puzzle() {
		return host.applet.puzzleControl;
	}

	/** Starts puzzle p of set s of the given sets. */
	static void Play(PuzzleSetDefinition[] sets, int s, int p, String keys) throws Exception {
		TestHost.Run(() -> {
			// The sets swapped in here stay in the applet for later tests, and every test that
			// uses the host starts through Play.
			host.applet.puzzleSets = sets;
			host.applet.StartPuzzle(s, p, 0);
		});
		host.Keys(keys);
	}

	/** A set of one-cell pieces on a board with walls, goal cells marked 1 and walls 2. */
	static PuzzleSetDefinition[] Sets(int xSize, int ySize, int widthTop, boolean bte,
	  int pieces, byte... profile) {
		// new byte[pieces] is all zeros, so every piece is pieceDefs[0], the one-cell piece.
		return new PuzzleSetDefinition[] { new PuzzleSetDefinition("test", "", 0, 0,
			TextBoard.ENDMSG_REALEND, new PuzzleDefinition[] { new PuzzleDefinition("test",
				new BoardDefinition(xSize, ySize, widthTop, 1, 1, 1, bte, profile),
				new byte[pieces], 1) }) };
	}

	/** The cells that hold pieces, as "x,y" in rows from the top. */
	static String Occupied() {
		BoardInstance b = Puzzle().board;
		List<String> cells = new ArrayList<>();
		for (int y = 0; y < b.Definition().YSize(); y++)
			for (int x = 0; x < b.Definition().XSize(); x++) {
				// The board holds one value per cell, row by row. Values from 0 up to but not
				// including maxPieces count as pieces, and anything else counts as no piece.
				int v = b.board[x + y * b.Definition().XSize()];
				if (v >= 0 && v < b.maxPieces)
					cells.add(x + "," + y);
			}
		return String.join(" ", cells);
	}

	@Test
	public void everyShippedPuzzleCanBeSolved() throws Exception {
		String[][] solutions = {
			{ "k d ", "k  u", "k  uu  uuo" },
			{ "k  uuk  uuo", "k  u  u  uu  ", "k sddf u" } };
		PuzzleSetDefinition[] sets = DefaultPuzzles.PuzzleSets();
		// These count checks make a set or puzzle added without a solution line fail here.
		assertEquals(solutions.length, sets.length);
		for (int s = 0; s < sets.length; s++) {
			assertEquals(solutions[s].length, sets[s].PuzzleDef().length);
			for (int p = 0; p < solutions[s].length; p++) {
				Play(sets, s, p, solutions[s][p]);
				// The puzzle's name is the assertion message, so a failure names the puzzle.
				assertEquals(sets[s].PuzzleDef()[p].Name(),
					PuzzleControl.PUZZLE_SOLVED, Puzzle().GetPuzzleState());
			}
		}
	}

	@Test
	public void gravityMovesLoosePiecesTogetherAndWallsHoldThem() throws Exception {
		// 3x2, entrance over the two left columns, a wall in the top right corner
		PuzzleSetDefinition[] sets = Sets(3, 2, 2, true, 3, new byte[] {
			1, 0, 2,
			0, 0, 0 });
		Play(sets, 0, 0, "k   f ");
		// Two pieces land side by side on the bottom row.
		assertEquals("0,1 1,1", Occupied());
		host.Keys("u");
		// After U, both pieces sit one column further right.
		assertEquals("1,1 2,1", Occupied());
		host.Keys(" ");                         // enters on the left, slides up to the wall
		assertTrue(Puzzle().pieceManipLeft.Active());
		host.Keys(" u");
		// The wall at (2, 0) keeps the third piece at (1, 0), above the other piece in that
		// column.
		assertEquals("1,0 1,1 2,1", Occupied());
		assertEquals(PuzzleControl.PUZZLING, Puzzle().GetPuzzleState());
	}

	@Test
	public void withoutBuildToEntranceATurnClosesAnOccupiedEntrance() throws Exception {
		byte[] profile = {
			1, 0,
			0, 2 };
		for (boolean bte : new boolean[] { false, true }) {
			Play(Sets(2, 2, 1, bte, 2, profile), 0, 0, "k  uu");
			assertEquals("0,1", Occupied());
			// Without build-to-entrance the turns leave the entrance closed and Space takes no
			// piece; with it, both the entrance and the take stay available.
			assertEquals(bte, Puzzle().board.EntranceOpen());
			host.Keys(" ");
			assertEquals(bte, Puzzle().pieceManipTop.Active());
		}
	}

	@Test
	public void undoKeepsNineMovesAndANewMoveDropsRedo() throws Exception {
		Play(DefaultPuzzles.PuzzleSets(), 0, 0, "uuuuuuuuuuu");
		assertEquals(11, Puzzle().GetNumRotation());
		for (int i = 0; i < 10; i++)
			host.Key(KeyEvent.VK_F7, 0);
		// Ten undos remove only nine turns, 11 - 9 = 2, because only nine moves are kept.
		assertEquals(2, Puzzle().GetNumRotation());
		assertEquals(BoardInstance.TO_BOTTOM, Puzzle().board.Orientation());
		assertFalse(Puzzle().UndoEnabled());
		assertTrue(Puzzle().RedoEnabled());
		host.Keys("u");
		// A new move drops the redo history and raises the count from 2 to 3.
		assertFalse(Puzzle().RedoEnabled());
		assertEquals(3, Puzzle().GetNumRotation());
	}

	@Test
	public void codesCarryPuzzleAndRotationsAndRefuseDamage() {
		String code = PuzzleCode.Encode(new PuzzleCodeInfo(634, 8));
		assertEquals(8, code.length());
		// Decoding accepts the code in lower case.
		PuzzleCodeInfo info = PuzzleCode.Decode(code.toLowerCase());
		assertEquals(634, info.puzzleCode);
		assertEquals(8, info.numRotation);
		// Rotations above 1023 come back as 1023, so 5000 is capped.
		assertEquals(1023, PuzzleCode.Decode(PuzzleCode.Encode(new PuzzleCodeInfo(1, 5000))).numRotation);
		char c = code.charAt(3);
		// The swap always changes the character: B becomes C and anything else becomes B. Decode
		// then returns null, as it also does for a code with one character added.
		assertNull(PuzzleCode.Decode(code.substring(0, 3) + (c == 'B' ? 'C' : 'B') + code.substring(4)));
		assertNull(PuzzleCode.Decode(code + "A"));
	}
}
