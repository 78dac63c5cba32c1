package fenvalio.dropsession;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Mouse- and keyboard event handler that executes commands and can show interactive bitmaps.
 *
 */
abstract class ActionMap extends Component {
    
    /**
     * Returned by KeyListener() rather than registered here; a parent has to add it to the
     * component that holds keyboard focus, since clicks pass focus to the parent.
     */
    KeyListener keyListener;
    
    MouseEvent lastMouseEvent;  // The last mouse event passed on to ActionMap
    boolean actionsEnabled;
    
    static final int NO_ACTION = -1;
    /**
     * Either NO_ACTION or a value returned by Action() or supplied by ProcessKey(); it is not
     * cleared when actions are disabled, so it can be stale until UpdateActiveAction() runs.
     */
    private int activeAction; // The action currently being below the mouse pointer or otherwise
                              // being the focus of user events
    private int actionDrawn;  // The action that has been drawn, or NO_ACTION
    
    /** Execute a given action */
    public static final int EXECUTE_ACTION = 1;

    /** Execute the currently active action */
    public static final int EXECUTE_ACTIVE = 2;

    /** Make the given action the active one */
    public static final int MOVE_ACTIVE = 0;

    /** Return value from ProcessKey() */
    class KeyEventResult {
        int todo;           // One of EXECUTE_ACTION, EXECUTE_ACTIVE, MOVE_ACTIVE
        int action;         // only used if todo is EXECUTE_ACTION or MOVE_ACTIVE
        
        KeyEventResult(int _todo) { todo = _todo; }
        KeyEventResult(int _todo, int _action) { todo = _todo; action = _action; }
    }

    ActionMap()
    {
        // Set mouse and key listeners
        addMouseListener(new OwnMouseListener(this));
        addMouseMotionListener(new OwnMouseMotionListener());
        keyListener = new OwnKeyListener(this);

        ResetActions();
    }
    
    /** Return the action below the mouse cursor */
    abstract int Action(MouseEvent e);
    
    boolean ActionCanBeActive(int action) { return true; }

    /** Return the action currently being the focus of user events */
    public final int ActiveAction() { return activeAction; }
    
    /** Draw the current action. If repaintOnlyIfChanged is true, only do it if actions are
     *  disabled, or if the active action has changed since it was last drawn. */
    void DrawActions(Graphics g, int relX, int relY, boolean repaintOnlyIfChanged)
    {
        // When actions are disabled this does not return early, so any highlight still drawn gets
        // hidden even if nothing changed.
        if (repaintOnlyIfChanged && actionsEnabled && actionDrawn == activeAction) return;
        // Hide first so that at most one action is shown highlighted at any time.
        if (actionDrawn != NO_ACTION) HideAction(actionDrawn, g, relX, relY);
        if (activeAction != NO_ACTION && actionsEnabled) {
            ShowAction(activeAction, g, relX, relY);
            actionDrawn = activeAction;
        } else
            actionDrawn = NO_ACTION;
    }

    /**
     * Draws at offset 0,0 in this component's own graphics, outside a paint cycle.
     */
    private final void DrawActions(boolean repaintOnlyIfChanged)
    {
        Graphics g = getGraphics();
        DrawActions(g, 0, 0, repaintOnlyIfChanged);
        g.dispose();
    }

    /** Execute action. Returns a command ID to be executed by the parent, or NO_CMD for none. */
    abstract int ExecuteAction(int action);

    /** Draw action as not having the focus of user events */
    abstract void HideAction(int action, Graphics g, int relX, int relY);

    /** Return the key listener. */
    KeyListener KeyListener() { return keyListener; }
    
    /** Return new action under mouse cursor. Updates the lastMouseEvent field.
     *  @param e Mouse event that has just happened, or null for no action.
     */
    private final int MouseAction(MouseEvent e)
    {
        // Kept so that UpdateActiveAction() can recompute the action under the pointer later
        // without a new event.
        lastMouseEvent = e;
        return (lastMouseEvent != null ? Action(lastMouseEvent) : NO_ACTION);
    }
    
    /** Process a key event and either process it to e.g. change an action's coordinates,
     *  or return a result. Result may be null, in which case the key will be ignored.
     */
    abstract KeyEventResult ProcessKey(KeyEvent e);

    /** Reset actions to inactive state */
    public void ResetActions()
    {
        activeAction = NO_ACTION;
        actionDrawn = NO_ACTION;
        actionsEnabled = false;
    }
    
    /** Enable or disable the actions and redraw them. */
    public void SetEnableActions(boolean b)
    {
        actionsEnabled = b;
        if (actionsEnabled) UpdateActiveAction();
        DrawActions(false);
    }

    /** Actually show action as having the focus of user events */
    abstract void ShowAction(int action, Graphics g, int relX, int relY);

    /** Update the action currently the focus of user events. Use if this may have changed because e.g.
     *  the puzzle state has changed.
     */
    public void UpdateActiveAction()
    {
        if (!actionsEnabled) return;
        // The action under the pointer is re-read only when the current one may no longer be
        // active; a still-valid action set by keyboard stays put.
        if (!ActionCanBeActive(activeAction)) activeAction = MouseAction(lastMouseEvent);
    }
    
    // Event handling classes.
    
    static class OwnMouseListener extends MouseAdapter
    {
        private final ActionMap m;
        /**
         * Holds the action under the pointer at press time; an action runs on release only if the
         * same action is under the pointer then, so dragging off cancels the click.
         */
        int activeActionPressed = NO_ACTION; // Set on mouse press, unset on mouse release
        
        OwnMouseListener(ActionMap _m) { m = _m; }
        
        public void mouseClicked(MouseEvent e) {
            // Forward focus to parent, so that it receives the key events.
            m.getParent().requestFocus();
        }

        public void mouseExited(MouseEvent e)
        {
            // Cleared even while disabled, so enabling later does not highlight an action the
            // pointer has left.
            m.activeAction = NO_ACTION;
            if (!m.actionsEnabled) return;
            m.DrawActions(true);
        }

        public void mousePressed(MouseEvent e)
        {
            if (!m.actionsEnabled) return;
            activeActionPressed = m.MouseAction(e);
        }
        
        public void mouseReleased(MouseEvent e)
        {
            if (!m.actionsEnabled) return;
            m.activeAction = m.MouseAction(e);
            if (m.activeAction != NO_ACTION && m.activeAction == activeActionPressed) {
                // We didn't drag the mouse outside the action being pressed, so it's active
                int commandID = m.ExecuteAction(m.activeAction);
                // NO_CMD means there is nothing for the parent to do; the parent is
                // cast to PuzzleControl, so this component must be placed inside one.
                if (commandID != PuzzleControl.NO_CMD)
                    ((PuzzleControl) m.getParent()).ExecuteCommand(commandID);
            }
            // Reset so that a later release without a matching press on this component cannot
            // execute anything.
            activeActionPressed = NO_ACTION;
            m.DrawActions(true);
        }
    } // class OwnMouseListener
    
    class OwnMouseMotionListener implements MouseMotionListener
    {
        public void mouseDragged(MouseEvent e) { mouseMoved(e); }
        
        public void mouseMoved(MouseEvent e) {
            // Tracked even while disabled, so that SetEnableActions(true) starts with the action
            // under the pointer.
            activeAction = MouseAction(e);
            if (!actionsEnabled) return;
            DrawActions(true);
        }
    }
    
    static class OwnKeyListener extends KeyAdapter {
        private final ActionMap m;
        OwnKeyListener(ActionMap _m) { m = _m; }
        public void keyPressed(KeyEvent newE)
        {
            // Already consumed events are skipped, so another listener can take a key first.
            if (m.actionsEnabled && !newE.isConsumed()) {
                KeyEventResult result = m.ProcessKey(newE);
                if (result == null) return;
                int commandID = PuzzleControl.NO_CMD;
                switch (result.todo) {
                    case MOVE_ACTIVE:
                        m.activeAction = result.action;
                        m.DrawActions(true);
                        break;
                    case EXECUTE_ACTION:
                        commandID = m.ExecuteAction(result.action);
                        break;
                    case EXECUTE_ACTIVE:
                        commandID = m.ExecuteAction(m.activeAction);
                        break;
                }
                // Only EXECUTE_ACTION and EXECUTE_ACTIVE can set a command ID; MOVE_ACTIVE leaves
                // it at NO_CMD.
                if (commandID != PuzzleControl.NO_CMD) ((PuzzleControl) m.getParent()).ExecuteCommand(commandID);
            }
        }
    } // class OwnKeyListener

} // class ActionMap
