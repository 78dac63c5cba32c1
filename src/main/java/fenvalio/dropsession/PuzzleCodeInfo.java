package fenvalio.dropsession;

/**
 * A container of some information about the puzzle code.
 * 
 */
public class PuzzleCodeInfo {
    /**
     * Only the low 10 bits of each field survive encoding.
     */
    public int puzzleCode;
    public int numRotation;
    public int dummy;
    
    public PuzzleCodeInfo() {}
    
    public PuzzleCodeInfo(int puzzleCode, int numRotation) {
        this.puzzleCode = puzzleCode;
        this.numRotation = numRotation;
    }
}
