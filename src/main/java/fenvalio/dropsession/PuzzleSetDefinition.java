/*
 * Groups the puzzles of one set with the set's name, difficulty text, two block indices and an
 * end-message number. The constructor stores each argument as given, and the final accessors
 * return the fields unchanged, which are also its serialized form.
 */
package fenvalio.dropsession;

import java.io.Serializable;

/**
 * PuzzleSetDefinition
 * <p/>
 * Class contains all definition data for a DropSession puzzle set.
 */

class PuzzleSetDefinition implements Serializable {
    PuzzleDefinition[] puzzleDef;
    String name;
    String difficulty;
    int boardBBlockIdx;
    int piecesBBlockIdx;
    int endMsg;

    /**
     * Arguments map by position: bi to the board block index, pi to the pieces block index, em to
     * the end message and pdef to the puzzle array.
     */
    PuzzleSetDefinition(String n,
                        String d,
                        int bi,
                        int pi,
                        int em,
                        PuzzleDefinition[] pdef) {
    	name = n;
        difficulty = d;
        endMsg = em;
        boardBBlockIdx = bi;
        piecesBBlockIdx = pi;
        puzzleDef = pdef;
    }

    final int BoardBBlock() {
        return boardBBlockIdx;
    }

    final String Difficulty() {
        return difficulty;
    }

    final int EndMsg() {
        return endMsg;
    }

    final String Name() {
        return name;
    }

    final int PiecesBBlock() {
        return piecesBBlockIdx;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    final PuzzleDefinition[] PuzzleDef() {
        return puzzleDef;
    }
}
