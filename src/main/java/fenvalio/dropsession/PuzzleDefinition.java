/*
 * Holds the definition data of one puzzle: a name, a board definition, piece bytes and an int
 * code. The constructor sets these fields once, the accessors only read them, and as a
 * Serializable class its fields make up its serialized form.
 */
package fenvalio.dropsession;

import java.io.Serializable;

/**
 * PuzzleDefinition
 *
 * Class contains all definition data for a DropSession puzzle.
 *
 */

class PuzzleDefinition implements Serializable {
    private BoardDefinition boardDef;
    private String name;
    private byte[] pieces;
    private int secretCode;

    PuzzleDefinition(String n,
    				 BoardDefinition bd, 
    				 byte[] pa,
                     int sc) {
        name = n;
        boardDef = bd;
        pieces=pa;
        secretCode = sc;
    }

    public final BoardDefinition BoardDef() {
        return boardDef;
    }

    public final String Name() {
        return name;
    }

    /**
     * Returns the stored array itself, so any change a caller makes shows in this definition.
     */
    public final byte[] Pieces() {
        return pieces;
    }

    final int SecretCode() {
        return secretCode;
    }
}
