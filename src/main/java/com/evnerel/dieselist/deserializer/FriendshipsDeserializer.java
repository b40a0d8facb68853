/*
 * Turns a friendship JSON object into a Dieser by reading it as a tree, writing it back to text
 * and parsing that with a separate default ObjectMapper. Objects without an "id" field yield null.
 */
package com.evnerel.dieselist.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnerel.dieselist.viewmodel.Dieser;

import java.io.IOException;

public final class FriendshipsDeserializer extends JsonDeserializer<Dieser> {

    private final ObjectMapper mapper;

    public FriendshipsDeserializer() {
        super();
        mapper = new ObjectMapper();
    }

    @Override
    public Dieser deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        final JsonNode node = jp.getCodec().readTree(jp);
        final String json = mapper.writeValueAsString(node);
        // A missing "id" returns null, whatever other fields are present.
        if (node.get("id") == null) {
            return null;
        }
        return mapper.getFactory().createParser(json).readValueAs(Dieser.class);
    }

}
