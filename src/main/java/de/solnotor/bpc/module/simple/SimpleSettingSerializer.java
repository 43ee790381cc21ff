package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * How the configuration of a user's session is written: indented, and empty objects allowed. Which
 * settings the user sees, and masked how, the configuration objects decide themselves.
 */
public final class SimpleSettingSerializer {

    private SimpleSettingSerializer() {
    }

    public static SerializationConfig getSerializationConfig(ObjectMapper mapper, UserSession userSession, ModuleManager moduleManager) {
        return mapper.getSerializationConfig()
                .with(SerializationFeature.INDENT_OUTPUT)
                .without(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }
}
