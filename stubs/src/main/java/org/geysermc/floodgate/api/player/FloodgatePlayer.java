package org.geysermc.floodgate.api.player;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;

/** Stand-in for Floodgate's player handle: sends forms to the Bedrock client, here the host's console. */
public class FloodgatePlayer {

    private final Consumer<Form> client;

    public FloodgatePlayer(Consumer<Form> client) { this.client = client; }

    public void sendForm(Form form) { client.accept(form); }
}
