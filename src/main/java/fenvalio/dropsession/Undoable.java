package fenvalio.dropsession;

/**
   An interface for objects that want to save
   and restore their state to/from UndoHandler 
   objects.
*/
interface Undoable
{
   
   /**
    * Creates the objects UndoHandler fills with StoreState and reads back with RestoreState; the
    * type is UNDO or REDO.
    */
   public Object CreateEmptyState();

   public UndoHandler GetUndoHandler();

   public void RestoreState(Object a, int type);
   
   public void StoreState(Object a);
   
}
