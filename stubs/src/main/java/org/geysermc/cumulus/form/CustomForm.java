package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for Cumulus' CustomForm: labels and input fields. The answer's text fills every input;
 * a label's place in the response holds null.
 */
public final class CustomForm extends Form {

    public record Response(List<String> components) {
        public String asInput(int index) { return components.get(index); }
    }

    private final List<Boolean> inputs;
    private final BiConsumer<CustomForm, Response> valid;

    private CustomForm(Builder b) {
        super(b.title, b.lines, b.closed);
        this.inputs = b.inputs;
        this.valid = b.valid;
    }

    @Override
    public void answer(String text) {
        List<String> components = new ArrayList<>();
        // A real Bedrock client sends each input field its own text; here the single answer is
        // copied into all of them.
        for (boolean input : inputs) components.add(input ? text : null);
        valid.accept(this, new Response(components));
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String title = "";
        private final List<String> lines = new ArrayList<>();
        private final List<Boolean> inputs = new ArrayList<>();
        private BiConsumer<CustomForm, Response> valid = (f, r) -> { };
        private Runnable closed = () -> { };

        public Builder title(String title) { this.title = title; return this; }
        public Builder label(String text)  { lines.addAll(List.of(text.split("\n"))); inputs.add(false); return this; }
        public Builder input(String text, String placeholder) {
            lines.add("[入力] " + text + " (" + placeholder + ")");
            inputs.add(true);
            return this;
        }
        public Builder validResultHandler(BiConsumer<CustomForm, Response> h) { valid = h; return this; }
        public Builder closedOrInvalidResultHandler(Runnable h)                { closed = h; return this; }
        public CustomForm build() { return new CustomForm(this); }
    }
}
