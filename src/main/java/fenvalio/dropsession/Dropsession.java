package fenvalio.dropsession;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet. It loads the images, lays out the command bar above, the status bar below and
 * between them either the running puzzle or a text board, and starts the puzzles.
 */
public class Dropsession extends Applet implements ActionListener {
	/** Colours of the basic board image: walls, empty cells and goal cells */
	private static final Color WALL_COLOR = Color.lightGray;
	private static final Color EMPTY_COLOR = Color.darkGray;
	/**
	 * A goal cell of the basic board image reads back as 0x000080 in the nice images test.
	 */
	private static final Color GOAL_COLOR = new Color(0, 0, 128);

	/** The Hall Of Fame form is a page of the game's server, beside the applet's document. */
	private static final String HOF_PAGE = "halloffame.html";
	/**
	 * Resolved against the code base, while the Hall Of Fame page uses the document base.
	 */
	private static final String HELP_PAGE = "help.html";

	ImageLoader imageLoader;
	CommandBar commandBar;
	StatusBar statusBar;
	PuzzleControl puzzleControl;
	TextBoard textBoard;

	PuzzleSetDefinition[] puzzleSets;
	/**
	 * Before the first puzzle these give set 0, index -1 and 0 rotations, so the intro's button
	 * starts puzzle 0 of set 0 with none spent.
	 */
	int setIdx;                      // Index of the running puzzle set
	int puzzleIdx = -1;              // Index of the running puzzle in its set, -1 before the first
	int setRotations;                // Rotations spent in the set before the running puzzle
	int nextRotations = 0;           // Rotations the next puzzle starts with, -1 while it is closed
	PieceInstance[] pieces;          // Every piece of the running puzzle

	BoardImageGenerator boardGen;
	PieceImageGenerator pieceGen;
	PieceImageGeneratorColored coloredGen;
	boolean niceImages;              // True once the textured generators are in use

	public void init() {
		puzzleSets = DefaultPuzzles.PuzzleSets();
		puzzleControl = new PuzzleControl();
		puzzleControl.AddActionListener(this);
		commandBar = new CommandBar(puzzleControl);
		commandBar.AddActionListener(this);
		// Added in order, so a Choice index is a set index both ways.
		for (int i = 0; i < puzzleSets.length; i++)
			commandBar.PickSetCtrl().add(puzzleSets[i].Name());
		statusBar = new StatusBar(puzzleControl);
		textBoard = new TextBoard(this);
		// CardLayout gives both the same bounds. PuzzleControl shows itself while it holds a
		// puzzle, and the text board, added first, lies above it while it is visible.
		Panel center = new Panel(new CardLayout());
		center.add(textBoard, "text");
		center.add(puzzleControl, "puzzle");

		setLayout(new BorderLayout());
		add(commandBar, BorderLayout.NORTH);
		add(center, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		commandBar.Update();
		// Next opens only once a puzzle that has a successor is solved.
		commandBar.NextCtrl().setEnabled(false);
		// The text board lays out only once it is sized
		validate();
		textBoard.ShowIntroText(true);

		imageLoader = new ImageLoader(this);
		// Without the basic images the intro's button keeps its waiting label and stays disabled.
		if (imageLoader.GetBasicImages(true)) {
			textBoard.GetButton().setLabel("Start");
			textBoard.setEnabled(true);
		}
		// Puzzles start with the basic images, and once these arrive the loader calls
		// UseNiceImages.
		imageLoader.GetNiceImages(DefaultPuzzles.FilenameNicePieces(),
			DefaultPuzzles.FilenameNiceBoard());
	}

	/**
	 * Puzzle 412 after 5 rotations in its set encodes the pair (412, 5). Decode gives back at most
	 * 1023 rotations.
	 */
	private static String Code(PuzzleDefinition puzzle, int rotations) {
		return PuzzleCode.Encode(new PuzzleCodeInfo(puzzle.SecretCode(), rotations));
	}

	private void GotoPuzzle(String code) {
		PuzzleCodeInfo info = PuzzleCode.Decode(code);
		// A code Decode cannot read gives null and skips the search. Secret codes must differ
		// across all sets, since the first match wins.
		for (int s = 0; info != null && s < puzzleSets.length; s++)
			for (int p = 0; p < puzzleSets[s].PuzzleDef().length; p++)
				if (puzzleSets[s].PuzzleDef()[p].SecretCode() == info.puzzleCode) {
					StartPuzzle(s, p, info.numRotation);
					return;
				}
		Error.Msg("No puzzle has the code \"" + code + "\".");
	}

	// Shows the text board, or after the last puzzle of a set its end message
	private void PuzzleSolved() {
		PuzzleSetDefinition puzzleSet = puzzleSets[setIdx];
		PuzzleDefinition[] puzzles = puzzleSet.PuzzleDef();
		// Rotations in the whole set: 3 before and 2 here give 5.
		int rotations = setRotations + puzzleControl.GetNumRotation();
		if (puzzleIdx + 1 < puzzles.length) {
			// Only a puzzle with a successor opens Next. After the last one nextRotations stays
			// -1.
			nextRotations = rotations;
			textBoard.ShowPuzzleSolved(puzzleControl.GetNumRotation(),
				Code(puzzles[puzzleIdx + 1], rotations));
		} else
			textBoard.ShowEndMessage(puzzleSet.EndMsg(), puzzleSet.Name(), rotations,
				Code(puzzles[puzzleIdx], rotations));
		textBoard.setVisible(true);
		textBoard.setEnabled(true);
		textBoard.repaint();
	}

	private void ShowDocument(URL base, String page) {
		try {
			getAppletContext().showDocument(new URL(base, page));
		} catch (MalformedURLException e) {
			Error.Msg("Cannot show " + page + ".");
		}
	}

	private void ShowPuzzle() {
		textBoard.setVisible(false);
		puzzleControl.requestFocus();
	}

	/**
	 * Starts a puzzle of a set.
	 *
	 * @param rotations the rotations spent in the set before this puzzle.
	 */
	synchronized void StartPuzzle(int set, int puzzle, int rotations) {
		PuzzleSetDefinition puzzleSet = puzzleSets[set];
		PuzzleDefinition puzzleDef = puzzleSet.PuzzleDef()[puzzle];
		BoardDefinition boardDef = puzzleDef.BoardDef();
		setIdx = set;
		puzzleIdx = puzzle;
		setRotations = rotations;
		// Closes Next until this puzzle is solved.
		nextRotations = -1;
		// Basic generators are rebuilt at each start because each set names its own block images,
		// and once the nice images are in, those are kept. The lock shared with UseNiceImages
		// keeps a swap out of this build.
		if (!niceImages) {
			boardGen = new BoardImageGeneratorBasic(
				imageLoader.BasicBlockImg(puzzleSet.BoardBBlock()),
				WALL_COLOR, EMPTY_COLOR, GOAL_COLOR, this);
			// One object under both names, so SetColorize on it below changes what pieceGen draws.
			pieceGen = coloredGen = new PieceImageGeneratorColored(
				imageLoader.BasicBlockImg(puzzleSet.PiecesBBlock()), this);
		}

		// With the placement below, a 3x3 board lands at (72, 72) and a 4x3 at (63, 72).
		BoardInstance board = new BoardInstance(boardDef, puzzleDef.Pieces().length, boardGen,
			imageLoader.BoardIconImg());
		// A 9x9 board fills 18 cells from (18, 18), leaving room for the piece manipulators;
		// smaller boards are centred in that area.
		board.setLocation(18 + 9 * (9 - boardDef.XSize()), 18 + 9 * (9 - boardDef.YSize()));
		// Only the exact value "true" logs moves, and a missing parameter gives false.
		board.SetLogMoves("true".equals(getParameter("logmoves")));
		PieceCollection pieceCol = new PieceCollection();
		pieceCol.setLocation(342, 63);
		puzzleControl.InitPuzzle(board, pieceCol,
			new PieceManipulator(board, true, imageLoader.PieceManipIconImg()),
			new PieceManipulator(board, false, imageLoader.PieceManipIconImg()));

		pieces = new PieceInstance[puzzleDef.Pieces().length];
		for (int i = 0; i < pieces.length; i++) {
			PieceDefinition pieceDef = DefaultPuzzles.PieceDefs()[puzzleDef.Pieces()[i]];
			if (!niceImages)
				coloredGen.SetColorize(pieceDef.Color());
			pieces[i] = new PieceInstance(pieceDef, pieceGen);
			pieceCol.PushPiece(pieces[i]);
		}
		puzzleControl.ResetPuzzle();

		statusBar.SetTotNumPuzzle(puzzleSet.PuzzleDef().length);
		statusBar.StartPuzzle(puzzle, puzzleDef.Name(), Code(puzzleDef, rotations),
			boardDef.BuildToEntrance());
		commandBar.PickSetCtrl().select(set);
		ShowPuzzle();
	}

	/**
	 * Called by the image loader's thread once the nice images are loaded: the running puzzle
	 * and every later one use the textured images.
	 */
	synchronized void UseNiceImages() {
		boardGen = new BoardImageGeneratorTextured(imageLoader.NiceBoardImg(), this);
		pieceGen = new PieceImageGeneratorTextured(imageLoader.NicePieceImg(), this);
		niceImages = true;
		if (pieces == null)
			return;
		puzzleControl.board.MakeImages(boardGen);
		for (int i = 0; i < pieces.length; i++)
			pieces[i].MakeImages(pieceGen);
		puzzleControl.repaint();
	}

	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "notify state change":
			commandBar.Update();
			statusBar.Update();
			// PuzzleSolved runs before the line below, so Next sees the nextRotations it sets.
			if (puzzleControl.GetPuzzleState() == PuzzleControl.PUZZLE_SOLVED)
				PuzzleSolved();
			commandBar.NextCtrl().setEnabled(nextRotations >= 0);
			break;
		case "reset puzzle":
			// Each move command first hides the text board.
			ShowPuzzle();
			puzzleControl.ExecuteCommand(PuzzleControl.CMD_RESET_PUZZLE);
			break;
		case "undo move":
			ShowPuzzle();
			puzzleControl.ExecuteCommand(PuzzleControl.CMD_UNDO_MOVE);
			break;
		case "redo move":
			ShowPuzzle();
			puzzleControl.ExecuteCommand(PuzzleControl.CMD_REDO_MOVE);
			break;
		case "clear text":
			ShowPuzzle();
			break;
		case "next puzzle":
			// Also the intro's button, which starts the first puzzle of the selected set
			if (nextRotations >= 0)
				StartPuzzle(setIdx, puzzleIdx + 1, nextRotations);
			break;
		case "first puzzle":
			StartPuzzle(setIdx + 1, 0, 0);
			break;
		case "pick puzzle set":
			StartPuzzle(commandBar.PickSetCtrl().getSelectedIndex(), 0, 0);
			break;
		case "goto puzzle":
			GotoPuzzle(commandBar.GotoCtrl().getText());
			break;
		case "focus goto":
			commandBar.GotoCtrl().requestFocus();
			break;
		case "focus pick set":
			commandBar.PickSetCtrl().requestFocus();
			break;
		case "dump moves":
			puzzleControl.board.DumpMoves();
			break;
		case "show help":
			ShowDocument(getCodeBase(), HELP_PAGE);
			break;
		case "goto HOF":
			ShowDocument(getDocumentBase(), HOF_PAGE);
			break;
		}
	}
}
