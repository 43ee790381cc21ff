/*
 * Signals that a module lacks a named setting, carrying the module id and setting name as message
 * parameters.
 */
package de.solnotor.bpc.core.exception;

import de.solnotor.bpc.api.SettingException;

import java.util.Map;

public class SettingNotFoundException extends SettingException {

    public SettingNotFoundException(String moduleId, String settingName) {
        // String.valueOf turns null arguments into the text null, since Map.of rejects null
        // values.
        super(CoreErrorCode.MODULE_SETTING_NOT_FOUND, "The module '${moduleId}' has no setting '${settingName}'.",
                Map.of("moduleId", String.valueOf(moduleId), "settingName", String.valueOf(settingName)));
    }
}
