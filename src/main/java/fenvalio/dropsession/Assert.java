package fenvalio.dropsession;

/** Assertion helper that throws an AssertFailedException when a check fails. */
class Assert {
    
    /**
     * Throws an unchecked exception, so callers need no throws clause.
     */
    public static void Check(boolean mustBeTrue)
    {
        if (!mustBeTrue) throw new AssertFailedException();
    }

}
