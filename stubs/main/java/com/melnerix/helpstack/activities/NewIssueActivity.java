package com.melnerix.helpstack.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.logic.TFGTicketMediator;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

/**
 * Stand-in for the help-desk UI library's new-issue screen (the library can't be had here): the
 * user's e-mail, a subject and a message, sent as a new ticket. The screen closes once the ticket
 * is created. The views carry framework ids (text1, text2, message, button1).
 */
public class NewIssueActivity extends HSActivityParent implements TFGTicketMediator.NewTicketCallback {
    private EditText email;
    private EditText subject;
    private EditText message;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final HSSource source = HSHelpStack.getInstance().getSource();
        HSUser user = source.getUser();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = field(layout, android.R.id.text1, "E-mail", user == null ? null : user.getEmail(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        subject = field(layout, android.R.id.text2, "Subject", source.getDraftSubject(), InputType.TYPE_CLASS_TEXT);
        message = field(layout, android.R.id.message, "Message", source.getDraftMessage(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source.createNewTicket(email.getText().toString(), subject.getText().toString(),
                        message.getText().toString());
            }
        });
        layout.addView(send);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, int id, String hint, String text, int inputType) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setText(text);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TFGTicketMediator.getInstance().addNewTicketCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TFGTicketMediator.getInstance().removeNewTicketCallback();
    }

    @Override
    public void onNewTicketRequest() {
        send.setEnabled(false);
    }

    @Override
    public void onNewTicketCreation(HSTicket ticket) {
        finish();
    }

    @Override
    public void onNewTicketCreationFailure(VolleyError error) {
        send.setEnabled(true);
    }
}
