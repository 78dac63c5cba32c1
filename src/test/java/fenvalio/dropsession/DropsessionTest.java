/*
 * Drives the whole applet through TestHost the way a player would. Each test opens a fresh host,
 * usually through Start, which builds the frame, runs init and start on the AWT event thread and
 * presses the intro button. The test then sends keys, clicks, button presses and codes through the
 * host, and checks the applet's fields, status labels and text board. The host and applet sit in
 * fields so that the helpers and the @After method reach the host opened last. A test that opens a
 * second host must close the first one itself.
 */
package fenvalio.dropsession;

import java.awt.Choice;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player's jobs, each driven through the applet as the host and the player drive it. */
public class DropsessionTest {
	TestHost host;
	Dropsession applet;

	void Open(TestHost h) {
		host = h;
		applet = h.applet;
	}

	@After
	public void Close() throws Exception {
		host.Close();
	}

	/** Opens the applet and presses the intro's button. */
	void Start(String... parameters) throws Exception {
		Open(new TestHost(parameters));
		// Press asserts that the button is enabled, so Start fails while the basic images are
		// missing. The applet begins with puzzleIdx -1 and nextRotations 0, so its next-puzzle
		// branch runs StartPuzzle(0, 0, 0).
		host.Press(applet.textBoard.GetButton());
	}

	PuzzleControl Puzzle() {
		return applet.puzzleControl;
	}

	/**
	 * Mirrors the applet's private Code so the tests can predict shown codes: the puzzle's secret
	 * code plus the rotations spent in its set before it. For example, Code(0, 2, 1) is what Way
	 * out shows when it is reached after one rotation.
	 */
	static String Code(int set, int puzzle, int rotations) {
		return PuzzleCode.Encode(new PuzzleCodeInfo(
			DefaultPuzzles.PuzzleSets()[set].PuzzleDef()[puzzle].SecretCode(), rotations));
	}

	boolean NiceImages() {
		// UseNiceImages sets the flag under the applet's monitor from the image loader's thread,
		// and reading it under the same monitor makes that write visible to the test thread.
		synchronized (applet) {
			return applet.niceImages;
		}
	}

	static int Pixel(Image img, int x, int y) throws InterruptedException {
		int[] pixel = new int[1];
		// grabPixels blocks until the one requested pixel is delivered, and the mask drops the
		// alpha byte so that results compare as 0xRRGGBB.
		new PixelGrabber(img, x, y, 1, 1, pixel, 0, 1).grabPixels();
		return pixel[0] & 0xffffff;
	}

	@Test
	public void introButtonWaitsForTheImagesThenStartsTheFirstPuzzle() throws Exception {
		// a folder without the images, and a host that shows the applet only after starting it
		Open(new TestHost("target/", new CountDownLatch(0), false));
		// target/ holds no basic images, so init skips the branch that relabels the button Start,
		// and the button keeps its waiting label and stays disabled.
		assertEquals("Please wait", applet.textBoard.GetButton().getLabel());
		assertFalse(applet.textBoard.GetButton().isEnabled());
		// init calls validate before ShowIntroText, so the button is placed below the texts even
		// though the frame is made visible only after init.
		assertTrue(applet.textBoard.GetButton().getY() > 200);   // laid out below the texts
		// @After closes only the host in the field, and Start below replaces that host, so this
		// first host is closed here.
		host.Close();

		Start();
		assertFalse(applet.textBoard.isVisible());
		assertEquals(PuzzleControl.PUZZLING, Puzzle().GetPuzzleState());
		assertEquals(0, applet.setIdx);
		assertEquals(0, applet.puzzleIdx);
	}

	@Test
	public void puzzleStartShowsBoardCollectionAndStatus() throws Exception {
		Start();
		assertTrue(Puzzle().board.isShowing() && Puzzle().pieceCol.isShowing());
		// First drop has a single piece, so pile 0 holds exactly one piece before it is taken.
		assertEquals(1, host.PileSize(0));
		// Set 0 has three puzzles, and index 0 is shown as 1.
		assertEquals("Puzzle 1 of 3:", applet.statusBar.lbPuzzleInfo1.getText());
		assertEquals("First drop,  " + Code(0, 0, 0) + ",  +",
			applet.statusBar.lbPuzzleInfo2.getText());
		assertEquals("0", applet.statusBar.lbNumRotation.getText());
		assertEquals("", applet.statusBar.lbPuzzleState.getText());
	}

	@Test
	public void pieceIsTakenByClickOrByKeys() throws Exception {
		Start();
		host.Click(Puzzle().pieceCol, 36, 36, false);
		// Taking the piece moves it out of pile 0 and into the top manipulator.
		assertTrue(Puzzle().pieceManipTop.Active());
		assertEquals(0, host.PileSize(0));
		host.Keys("q");
		assertFalse(Puzzle().pieceManipTop.Active());
		// The key sequence K, Space reaches the same state as the click did.
		host.Keys("k ");
		assertTrue(Puzzle().pieceManipTop.Active());
	}

	@Test
	public void pieceIsMovedRotatedFlippedAndPutBack() throws Exception {
		Start();
		host.GoTo(Code(1, 2, 0));               // "Mirror": an L piece, entrance 3 wide
		host.Keys("k ");
		PieceManipulator manip = Puzzle().pieceManipTop;
		PieceInstance piece = manip.piece;
		host.Keys("f");
		// After F the piece's left edge is column 1, which gives the left move below room to reach
		// column 0.
		assertEquals(1, piece.MinX());
		host.Click(manip, 20, 60, false);       // beside the lower half, left: move left
		assertEquals(0, piece.MinX());
		host.Keys("d");
		assertEquals(1, piece.Orientation());
		host.Click(manip, 80, 20, false);       // beside the upper half, right: rotate
		assertEquals(2, piece.Orientation());
		host.Keys("s");
		// S and the flip click switch the orientation between 2 and 6, a difference of 4.
		assertEquals(6, piece.Orientation());
		host.Click(manip, 45, 9, false);        // above the piece: flip
		assertEquals(2, piece.Orientation());
		// Click sends a right click as button 3, which puts the piece back, so the pile holds one
		// piece again.
		host.Click(manip, 45, 45, true);        // right click: put back
		assertFalse(manip.Active());
		assertEquals(1, host.PileSize(0));
	}

	@Test
	public void droppedPieceFallsAndAJammedEntranceIsStuck() throws Exception {
		Start();
		host.GoTo(Code(1, 1, 0));               // "No building": four single cells, 3 rows
		host.Keys("k ");
		host.Click(Puzzle().pieceManipTop, 18, 80, false);   // below the piece: drop
		assertFalse(Puzzle().pieceManipTop.Active());
		// MinY 2 is the bottom row of the three-row board: the dropped cell falls from the
		// entrance all the way down.
		assertEquals(2, Puzzle().board.piece[0].MinY());
		host.Keys("    ");
		assertEquals(PuzzleControl.PUZZLING, Puzzle().GetPuzzleState());
		host.Keys("  ");
		// On this board, built with build-to-entrance false, the last two presses jam the entrance
		// and the state turns to PUZZLE_STUCK.
		assertEquals(PuzzleControl.PUZZLE_STUCK, Puzzle().GetPuzzleState());
		assertEquals("STUCK!", applet.statusBar.lbPuzzleState.getText());
	}

	@Test
	public void turningTheBoardTurnsGravityAndCountsRotations() throws Exception {
		Start();                                // "First drop": an I piece, 3x3 board
		host.Keys("k  ");
		host.Keys("u");
		assertEquals(BoardInstance.TO_RIGHT, Puzzle().board.Orientation());
		assertEquals(2, Puzzle().board.piece[0].MinX());
		assertEquals("1", applet.statusBar.lbNumRotation.getText());
		host.Click(Puzzle().board, 100, 100, false);
		assertEquals(BoardInstance.TO_BOTTOM, Puzzle().board.Orientation());
		// The click turns the board back to TO_BOTTOM, yet the count still rises to 2: every turn
		// is counted, not the net turn.
		assertEquals(2, Puzzle().GetNumRotation());
	}

	@Test
	public void openExitLetsPiecesOutAndAJammedExitIsStuck() throws Exception {
		Start();
		host.GoTo(Code(0, 2, 0));               // "Way out": exit below the right column
		host.Keys("k  uu");
		// Way out has two pieces, so after one is dropped the pile still holds the other.
		assertEquals(1, host.PileSize(0));
		// The click on the board lets the dropped piece out through the exit and returns it to the
		// pile, leaving exitOpen false.
		host.Click(Puzzle().board, 160, 180, false);
		assertEquals(2, host.PileSize(0));
		assertFalse(Puzzle().board.exitOpen);
		assertEquals(PuzzleControl.PUZZLING, Puzzle().GetPuzzleState());

		host.GoTo(Code(1, 0, 0));               // "Stopper": the L turned over hangs in the exit
		host.Keys("kk dd uuo");
		assertEquals(PuzzleControl.PUZZLE_STUCK, Puzzle().GetPuzzleState());
	}

	@Test
	public void solvingShowsTheNewCodeAndOpensNext() throws Exception {
		Start();
		// Next starts disabled because StartPuzzle sets nextRotations to -1.
		assertFalse(applet.commandBar.NextCtrl().isEnabled());
		host.Keys("k d ");
		assertTrue(applet.textBoard.isVisible());
		assertTrue(host.Text().contains("Puzzle Solved!"));
		// PuzzleSolved offers the next puzzle's code with setRotations plus this puzzle's turns,
		// here 0 + 0, which gives Code(0, 1, 0).
		assertTrue(host.Text().contains(Code(0, 1, 0)));
		assertEquals("SOLVED!", applet.statusBar.lbPuzzleState.getText());
		// The same state change sets nextRotations to 0, and the handler enables Next for any
		// value of 0 or more.
		assertTrue(applet.commandBar.NextCtrl().isEnabled());
		host.Press(applet.textBoard.GetButton());
		assertFalse(applet.textBoard.isVisible());
	}

	@Test
	public void undoRedoAndResetByButtonsAndKeys() throws Exception {
		Start();
		CommandBar bar = applet.commandBar;
		host.GoTo(Code(0, 1, 0));               // "Turning": one cell
		// With no move made yet, reset, undo and redo are all disabled.
		assertFalse(bar.resetPuzzle.isEnabled() || bar.undoMove.isEnabled() || bar.redoMove.isEnabled());
		host.Keys("k  ");
		assertTrue(bar.resetPuzzle.isEnabled() && bar.undoMove.isEnabled());
		host.Press(bar.undoMove);
		assertEquals(1, host.PileSize(0));
		assertFalse(bar.undoMove.isEnabled());
		host.Press(bar.redoMove);
		assertEquals(0, host.PileSize(0));
		// F7 undoes and F8 redoes, the same moves as the buttons.
		host.Key(KeyEvent.VK_F7, 0);
		assertEquals(1, host.PileSize(0));
		host.Key(KeyEvent.VK_F8, 0);
		assertEquals(0, host.PileSize(0));
		host.Keys("u");
		// Reset returns the piece to the pile and the rotation count to 0, and through ShowPuzzle
		// it also hides the text board.
		host.Press(bar.resetPuzzle);
		assertFalse(applet.textBoard.isVisible());
		assertEquals(1, host.PileSize(0));
		assertEquals(0, Puzzle().GetNumRotation());
		host.Keys("k  ");
		// F5 resets as well, leaving nothing to undo or redo.
		host.Key(KeyEvent.VK_F5, 0);
		assertEquals(1, host.PileSize(0));
		assertFalse(bar.resetPuzzle.isEnabled() || bar.undoMove.isEnabled() || bar.redoMove.isEnabled());
	}

	@Test
	public void nextStartsTheNextPuzzleOnlyAfterSolving() throws Exception {
		Start();
		// Alt+N before solving changes nothing, because nextRotations stays -1 until PuzzleSolved
		// sets it.
		host.Key(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK);
		assertEquals(0, applet.puzzleIdx);
		host.Keys("k d ");
		host.Key(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK);
		assertEquals(1, applet.puzzleIdx);
		host.Keys("k  u");                      // solved in one rotation
		host.Press(applet.commandBar.NextCtrl());
		assertEquals(2, applet.puzzleIdx);
		// The one rotation spent on Turning is carried into Way out's code: 0 before it plus 1
		// gives Code(0, 2, 1).
		assertEquals("Way out,  " + Code(0, 2, 1) + ",  +", applet.statusBar.lbPuzzleInfo2.getText());
	}

	@Test
	public void goToStartsThePuzzleOfACodeAndRefusesOthers() throws Exception {
		Start();
		// GotoPuzzle decodes the code, finds the puzzle by its secret code and starts it with the
		// decoded 5 as setRotations.
		host.GoTo(Code(1, 1, 5));
		assertEquals(1, applet.setIdx);
		assertEquals(1, applet.puzzleIdx);
		assertEquals(5, applet.setRotations);
		assertEquals(1, applet.commandBar.PickSetCtrl().getSelectedIndex());
		assertEquals("Puzzle 2 of 3:", applet.statusBar.lbPuzzleInfo1.getText());

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Error.Msg writes to System.err, so the stream is captured here and restored in finally
		// even if GoTo throws.
		System.setErr(new PrintStream(printed, true));
		try {
			host.GoTo(PuzzleCode.Encode(new PuzzleCodeInfo(1000, 0)));   // no such puzzle
			host.GoTo("");
		} finally {
			System.setErr(err);
		}
		// Neither refused code starts a puzzle, so puzzleIdx stays 1.
		assertEquals(1, applet.puzzleIdx);
		assertTrue(printed.toString().contains("No puzzle has the code"));
	}

	@Test
	public void pickingASetStartsItsFirstPuzzle() throws Exception {
		Start();
		Choice choice = applet.commandBar.PickSetCtrl();
		TestHost.Run(() -> {
			// Choice.select fires no ItemEvent, so the event is dispatched by hand to reach the
			// command bar's listener.
			choice.select(1);
			choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED,
				choice.getItem(1), ItemEvent.SELECTED));
		});
		assertEquals(1, applet.setIdx);
		assertEquals(0, applet.puzzleIdx);
		assertEquals("Stopper,  " + Code(1, 0, 0) + ",  +", applet.statusBar.lbPuzzleInfo2.getText());
	}

	@Test
	public void endOfASetLeadsToTheNextSetOrTheHallOfFame() throws Exception {
		Start();
		// Code(0, 2, 3) starts the tutorial's last puzzle as if 3 rotations had been spent before
		// it.
		host.GoTo(Code(0, 2, 3));               // the tutorial's last puzzle
		host.Keys("k  uu  uuo");
		// After a set's last puzzle, PuzzleSolved shows the set's end message instead of offering
		// a next code.
		assertTrue(host.Text().contains("End of Introduction"));
		host.Press(applet.textBoard.GetButton());
		assertEquals(1, applet.setIdx);
		assertEquals(0, applet.puzzleIdx);
		// The next set starts from 0 rotations, matching the first-puzzle branch, which passes 0.
		assertEquals(0, applet.setRotations);

		host.GoTo(Code(1, 2, 7));               // the last puzzle of the last set
		host.Keys("k sddf u");
		assertTrue(host.Text().contains("Congratulations"));
		// The 7 rotations brought in plus the single U of this solution make 8, and the end
		// message's code is for the same last puzzle, now with 8.
		assertTrue(host.Text().contains("in a total of 8 rotations"));
		assertTrue(host.Text().contains(Code(1, 2, 8)));
		host.Press(applet.textBoard.GetButton());
		// TestHost serves one folder as both document base and code base, so the Hall Of Fame
		// page, resolved against the document base, equals this URL built from codeBase.
		assertEquals(new URL(host.codeBase, "halloffame.html"), host.shownDocuments.get(0));
	}

	@Test
	public void f1ShowsTheHelpPage() throws Exception {
		Start();
		host.Key(KeyEvent.VK_F1, 0);
		// Help is resolved against the code base, and the next line also requires the page to
		// exist in the served folder.
		assertEquals(new URL(host.codeBase, "help.html"), host.shownDocuments.get(0));
		assertTrue(new File(host.shownDocuments.get(0).toURI()).isFile());
	}

	@Test
	public void altMPrintsTheMovesWhenLogmovesIsSet() throws Exception {
		// The logmoves parameter must equal "true" for StartPuzzle to turn on move logging.
		Start("logmoves", "true");
		host.GoTo(Code(1, 2, 0));
		host.Keys("k f ");
		host.Keys("u");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The printed moves are captured from System.out around the single Alt+M, and the stream
		// is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			host.Key(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK);
		} finally {
			System.setOut(out);
		}
		assertEquals("3-0+1 R", printed.toString().trim());
	}

	@Test
	public void niceImagesReplaceTheBasicOnesInTheRunningAndLaterPuzzles() throws Exception {
		// The gate makes TestHost hold back the nice images until countDown, so the puzzle starts
		// on the basic images.
		CountDownLatch gate = new CountDownLatch(1);
		Open(new TestHost("target/applet/", gate, true));
		host.Press(applet.textBoard.GetButton());
		// the goal cell in the bottom left corner, and the I piece
		assertEquals(0x000080, Pixel(Puzzle().board.boardImg, 27, 63));
		// 0x000080 is the basic board's GOAL_COLOR. Opening the gate lets the loader finish and
		// switch the applet to the textured generators.
		gate.countDown();
		// Polls up to 100 times with 100 ms between tries, about 10 seconds, before the checks
		// run.
		for (int i = 0; i < 100 && !NiceImages(); i++)
			Thread.sleep(100);
		// The running puzzle's board and piece are redrawn in place from the textured images.
		assertEquals(0x206020, Pixel(Puzzle().board.boardImg, 27, 63));
		assertEquals(0xd08020, Pixel(applet.pieces[0].images[0], 9, 9));
		// Turning starts after the switch, so StartPuzzle keeps the textured generators; the point
		// 63, 63 probes its goal cell in the bottom right.
		host.GoTo(Code(0, 1, 0));
		assertEquals(0x206020, Pixel(Puzzle().board.boardImg, 63, 63));
		assertEquals(0xd08020, Pixel(applet.pieces[0].images[0], 9, 9));
	}
}
