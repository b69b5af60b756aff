/*
 * Checks that giving the JSON marshaller registration a mixin map and starting it changes how the
 * shared ObjectMapper bean writes a type. Shown has two getters; the mixin marks getHidden with
 * @JsonIgnore, so only visible is written.
 */
package com.pb.spectrum.platform.server.config.core.json;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.util.Collections;

import org.junit.Test;

public class JsonMarshallerRegistrationTest extends ServerTestSupport {
    @Test
    public void addsTheMixinsToTheSharedObjectMapper() throws Exception {
        loginAsAdmin();
        JsonMarshallerRegistration registration = bean("jsonMarshallerRegistration", JsonMarshallerRegistration.class);
        registration.setMixinClasses(Collections.<Class<?>, Class<?>>singletonMap(Shown.class, ShownMixin.class));
        // start runs after setMixinClasses so the new map is the one applied to the shared mapper.
        registration.start();
        assertEquals("{\"visible\":1}", bean("objectMapper", ObjectMapper.class).writeValueAsString(new Shown()));
    }

    public static class Shown {
        public int getVisible() {
            return 1;
        }

        public int getHidden() {
            return 2;
        }
    }

    /**
     * Its abstract getter matches Shown's signature, which is how Jackson attaches the annotation
     * to Shown's method.
     */
    public abstract static class ShownMixin {
        @JsonIgnore
        public abstract int getHidden();
    }
}
