/*
 * Maps each three-character action id to the Action subclass that decodes it, and builds actions
 * by id. Each enum constant registers itself in actionsById while it is constructed. decode takes
 * the id from the first three characters, creates an instance by reflection and hands it the whole
 * encoded string, id included. Unknown ids and decode failures are logged and return null.
 */
package com.veltania.lg.app.storage.model;

import java.util.HashMap;
import java.util.Map;

import org.valterio.tool.log.Log;

public enum ActionTypes {
    /**
     * CURVE_BRUSH and REGULAR_BRUSH share BrushAction; only the id that createAction sets tells
     * the two apart.
     */
    CURVE_BRUSH("cBr", BrushAction.class),
    REGULAR_BRUSH("rBr", BrushAction.class),
    PRESSURE_BRUSH("fdc", PressureBrushAction.class),
    RECTANGLE("rct", RectangleAction.class);

    private String actionId;
    private Class<? extends Action> actionClass;

    ActionTypes(String actionId,
                Class<? extends Action> actionClass) {
        this.actionId = actionId;
        this.actionClass = actionClass;
        // Enum constants are constructed before the class's other static fields are initialized,
        // so actionsById is still null for the first constant and addToMap creates it at that
        // point.
        addToMap();
    }

    public String getActionId() {
        return actionId;
    }

    public Action createAction() {
        Action action;
        try {
            // newInstance needs a no-argument constructor reachable from this package; any failure
            // results in null.
            action = actionClass.newInstance();
            action.setActionId(actionId);
        } catch (Exception e) {
            action = null;
        }
        return action;
    }

    public static Action decode(String encoded, boolean saveEncoded) {
        // Input shorter than three characters throws StringIndexOutOfBoundsException here.
        String actionId = encoded.substring(0, 3);
        return decode(actionId, encoded, saveEncoded);
    }

    public static Action decode(String actionId, String encoded, boolean saveEncoded) {
        Action action = createAction(actionId);
        if (action == null) {
            Log.w(ActionTypes.class, "Incorrect action: " + encoded);
            action = null;
        } else {
            try {
                action.decode(encoded, saveEncoded);
            } catch (DecodeException e) {
                Log.w(ActionTypes.class, "Can't decode action; " + e.getMessage() + "\nencoded: " + e.getEncoded(), e);
                action = null;
            }
        }
        return action;
    }

    public static Action createAction(String actionId) {
        ActionTypes type = actionsById.get(actionId);
        return type == null ? null : type.createAction();
    }

    private void addToMap() {
        if (actionsById == null) {
            actionsById = new HashMap<>();
        }
        actionsById.put(actionId, this);
    }

    /**
     * Must stay without an initializer, because one would run after the constants and replace the
     * map they filled.
     */
    private static Map<String, ActionTypes> actionsById;

}
