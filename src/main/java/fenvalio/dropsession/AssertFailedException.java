package fenvalio.dropsession;

/** Exception thrown by Assert.Check() -- unchecked. */
final class AssertFailedException extends RuntimeException {
    
    /**
     * Carries no message; used by Check().
     */
    public AssertFailedException() { }
    
    public AssertFailedException(String message) { super(message); }
}
