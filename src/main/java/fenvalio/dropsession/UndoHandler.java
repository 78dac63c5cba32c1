package fenvalio.dropsession;

/**
 * Ring of NUM_UNDO_LEVEL state slots; at most nine steps can be undone because one slot holds the
 * current state.
 */
class UndoHandler
{
   
   private final static int NUM_UNDO_LEVEL = 10;
   
   public static final int
      UNDO = 0,
      REDO = 1;
   
   Undoable parent;
   Object[] state;
   
   /* ptr to state that is represented by the game
   we start at 0: state[0] contains
   the original state;
   if the user does a move, the state is stored
   in the next free position
   */
   int cur;
   
   int min;
   /* we use a circular buffer for the values in state
   if all ring elements could possibly be used,
   "min" differs from "cur"
   */
   
   int max;
   /* same as min; if a move is done,
   cur catches up with max
   */
   
   UndoHandler(Undoable _parent)
   {
      super();
      
      parent = _parent;
      
      // Slots are created once and reused; StoreState writes into them instead of allocating.
      state = new Object[NUM_UNDO_LEVEL];
      for (int i = 0; i < NUM_UNDO_LEVEL; i++) {
         state[i] = parent.CreateEmptyState();
      }
   }
      
   private void Redo()
   {
      Assert.Check(RedoEnabled());
      
      // Redo is only allowed up to max, the newest stored state.
      cur = (cur + 1) % NUM_UNDO_LEVEL;
      parent.RestoreState(state[cur], REDO);
   }
      
   public boolean RedoEnabled()
   {
      return (cur != max);
   }
   
   /**
    * Must run before any undo or redo, so slot 0 holds the starting state.
    */
   public void Reset()
   {
      parent.StoreState(state[0]);
      
      cur = 0;
      min = 0;
      max = 0;
   }
   
   public void RestoreState(int type)
   {
      switch (type) {
      case(UNDO):
         Undo();
         break;
      case(REDO):
         Redo();
         break;
      default:
         Assert.Check(false);
      }
   }
   
   public void StoreState()
   {
      // Storing a move drops any redo history by setting max to cur.
      cur = (cur + 1) % NUM_UNDO_LEVEL;
      parent.StoreState(state[cur]);
      
      max = cur;
      
      // When the ring is full the oldest state is overwritten and min moves past it, e.g. after
      // ten stores from a reset min becomes 1.
      if (max == min)
         min = (min + 1) % NUM_UNDO_LEVEL;
   }
   
   private void Undo()
   {
      Assert.Check(UndoEnabled());
      
      cur = (cur + NUM_UNDO_LEVEL - 1) % NUM_UNDO_LEVEL;
      parent.RestoreState(state[cur], UNDO);
   }
   
   public boolean UndoEnabled()
   {
      return (cur != min);
   }
   
}
