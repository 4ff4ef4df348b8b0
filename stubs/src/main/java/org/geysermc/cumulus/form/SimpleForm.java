package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in for Cumulus' SimpleForm: content and a list of buttons. */
public final class SimpleForm extends Form {

    public record Response(int clickedButtonId) { }

    private final int buttons;
    private final BiConsumer<SimpleForm, Response> valid;

    private SimpleForm(Builder b) {
        super(b.title, numbered(b.content, b.buttons), b.closed);
        this.buttons = b.buttons.size();
        this.valid = b.valid;
    }

    /**
     * Cumulus gets the pressed button from the Bedrock client, but this stub parses typed text
     * instead, and a non-number or an id outside 0 to buttons-1 runs the closed handler.
     */
    @Override
    public void answer(String text) { press(text, buttons, id -> valid.accept(this, new Response(id))); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private BiConsumer<SimpleForm, Response> valid = (f, r) -> { };
        private Runnable closed = () -> { };

        public Builder title(String title)     { this.title = title; return this; }
        public Builder content(String content) { this.content = content; return this; }
        public Builder button(String text)     { buttons.add(text); return this; }
        public Builder validResultHandler(BiConsumer<SimpleForm, Response> h) { valid = h; return this; }
        public Builder closedOrInvalidResultHandler(Runnable h)                { closed = h; return this; }
        public SimpleForm build() { return new SimpleForm(this); }
    }
}
