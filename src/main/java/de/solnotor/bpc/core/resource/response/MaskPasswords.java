package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The values of password settings (whose name contains "password") leave the back end masked; a
 * masked value sent back means "keep the stored one".
 */
public class MaskPasswords {

    public static final String MASK = "********";

    public static boolean isPassword(Setting setting) {
        return setting.getName() != null && setting.getName().toLowerCase(Locale.ROOT).contains("password");
    }

    /** Copies of the settings with the password values masked; null stays null. */
    public List<Setting> maskPasswords(Collection<Setting> settings) {
        if (settings == null) {
            return null;
        }
        List<Setting> masked = new ArrayList<>();
        for (Setting setting : settings) {
            SimpleSettingImpl copy = SimpleSettingImpl.copyOf(setting);
            if (isPassword(setting) && setting.getValue() != null && !"".equals(setting.getValue())) {
                copy.setValue(MASK);
            }
            masked.add(copy);
        }
        return masked;
    }

    /** Gives the incoming password settings that carry the mask their stored values again. */
    public void unmaskPasswords(Collection<Setting> existingSettings, List<Setting> incomingSettings) {
        for (Setting incoming : incomingSettings) {
            if (isPassword(incoming) && MASK.equals(incoming.getValue()) && incoming instanceof SimpleSettingImpl) {
                for (Setting existing : existingSettings) {
                    if (existing.getName().equals(incoming.getName())) {
                        ((SimpleSettingImpl) incoming).setValue(existing.getValue());
                    }
                }
            }
        }
    }
}
