package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.BiConsumer;

/** Stand-in for Cumulus' ModalForm: content and two buttons, button1 being id 0. */
public final class ModalForm extends Form {

    public record Response(int clickedButtonId) { }

    private final BiConsumer<ModalForm, Response> valid;

    private ModalForm(Builder b) {
        super(b.title, numbered(b.content, List.of(b.button1, b.button2)), b.closed);
        this.valid = b.valid;
    }

    /**
     * Cumulus gets the pressed button from the Bedrock client, but this stub parses typed text
     * instead, and anything but 0 or 1 runs the closed handler.
     */
    @Override
    public void answer(String text) { press(text, 2, id -> valid.accept(this, new Response(id))); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private BiConsumer<ModalForm, Response> valid = (f, r) -> { };
        private Runnable closed = () -> { };

        public Builder title(String title)     { this.title = title; return this; }
        public Builder content(String content) { this.content = content; return this; }
        public Builder button1(String text)    { button1 = text; return this; }
        public Builder button2(String text)    { button2 = text; return this; }
        public Builder validResultHandler(BiConsumer<ModalForm, Response> h) { valid = h; return this; }
        public Builder closedOrInvalidResultHandler(Runnable h)               { closed = h; return this; }
        public ModalForm build() { return new ModalForm(this); }
    }
}
