/*
 * Builds a one-column form in code whose buttons drive SecureStore and Outbox. Pair checks the
 * address with Protocol.origin and saves it with a fresh random device id. Unpair clears that
 * record. Queue builds an intent from the action, target and data fields and adds it to the outbox
 * under the saved device id. Every click ends in refresh, which reads both stores again and
 * redraws the pairing line, the Queue button's state and the command list, so the screen never
 * keeps its own copy of either store.
 */
package dev.calretor.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher screen, built in code: pairs with a PC, queues commands in the outbox and lists them.
 */
public final class MainActivity extends Activity {
    private interface Step {
        void run() throws Exception;
    }

    private SecureStore store;
    private Outbox outbox;
    private LinearLayout layout;
    private TextView pairing;
    private Button queue;
    private TextView list;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new SecureStore(this);
        outbox = new Outbox(this);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A null draft key leaves the address unsaved between launches, while the three command
        // fields are restored.
        EditText address = field("API address", null);
        // A rejected address throws from Protocol.origin, so nothing is saved and the message
        // appears on the address field.
        button("Pair", address, () -> store.save(
            Protocol.origin(address.getText().toString()),
            new JSONObject().put("device", UUID.randomUUID().toString())));
        pairing = add(new TextView(this));
        button("Unpair", address, store::clear);
        EditText action = field("Action", "action");
        EditText target = field("Target", "target");
        EditText data = field("Data", "data");
        // Invalid JSON in the data field throws here and shows on that field; the button is
        // disabled by refresh while unpaired, so store.load() is expected to return a record.
        queue = button("Queue", data, () -> outbox.add(
            Protocol.intent(action.getText().toString(), target.getText().toString(),
                new JSONObject(data.getText().toString())),
            store.load().getString("device")));
        list = add(new TextView(this));
        setContentView(layout);
        // Called only after pairing, queue and list exist, because refresh writes to all three.
        refresh();
    }

    private <V extends TextView> V add(V view) {
        layout.addView(view);
        return view;
    }

    // A field with a draft key is filled from that draft and keeps every change in it.
    private EditText field(String hint, String draft) {
        EditText field = add(new EditText(this));
        field.setHint(hint);
        if (draft != null) {
            // The draft is restored before the watcher is attached, so restoring it does not write
            // it straight back.
            field.setText(outbox.draft(draft));
            field.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                public void afterTextChanged(Editable text) {
                    outbox.draft(draft, text.toString());
                }
            });
        }
        return field;
    }

    // Runs the step on a click, shows its failure on the given field, then refreshes the screen.
    private Button button(String label, EditText errors, Step step) {
        Button button = add(new Button(this));
        button.setText(label);
        button.setOnClickListener(view -> {
            try {
                step.run();
                // Clearing the error on success removes a message left by an earlier failed click.
                errors.setError(null);
            } catch (Exception exception) {
                // An exception with a null message clears the error instead of showing one.
                errors.setError(exception.getMessage());
            }
            refresh();
        });
        return button;
    }

    private void refresh() {
        JSONObject enrollment = store.load();
        // optString gives an empty string if the record has no origin.
        pairing.setText(enrollment == null ? "Not paired" : "Paired with " + enrollment.optString("origin"));
        queue.setEnabled(enrollment != null);
        StringBuilder text = new StringBuilder();
        JSONArray commands = outbox.all();
        for (int index = 0; index < commands.length(); index += 1) {
            JSONObject command = commands.optJSONObject(index);
            JSONObject intent = command.optJSONObject("intent");
            // Each command becomes one line, for example "open → notes · Queued on phone".
            text.append(intent.optString("action")).append(" → ").append(intent.optString("target"))
                .append(" · ").append(command.optString("status")).append('\n');
        }
        list.setText(text);
    }
}
