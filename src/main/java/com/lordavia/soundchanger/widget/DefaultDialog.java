/*
 * A general-purpose dialog with a title, an optional five-star image, and OK and Cancel buttons
 * from a fixed layout. Callers set the title and the button texts and listeners before showing it.
 * Each button dismisses the dialog and then runs its listener, if it has one.
 */
package com.lordavia.soundchanger.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.soundchanger.R;

public class DefaultDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private Button okButton;
    private Button cancelButton;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private ImageView fiveStarView;

    public DefaultDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    /**
     * The layout is set and the views are found here, so the setters work before show() is called.
     * Both buttons route through this dialog's onClick, so they dismiss even when no listener is
     * set.
     */
    public DefaultDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_default_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        fiveStarView = (ImageView) findViewById(R.id.dlgIvFiveStar);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Both setTitle overrides write into the layout's title view, not the window title.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        titleView.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Only makes the image visible; nothing here hides it again.
     */
    public void showFiveStar(){
        fiveStarView.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the button visible and replaces any earlier listener; a null listener leaves a button
     * that only dismisses.
     */
    public void setOkButton(@StringRes int textId, View.OnClickListener listener) {
        okButton.setText(textId);
        okButton.setVisibility(View.VISIBLE);
        okListener = listener;
    }

    public void setOkButton(CharSequence text, View.OnClickListener listener) {
        okButton.setText(text);
        okButton.setVisibility(View.VISIBLE);
        okListener = listener;
    }

    /**
     * Cancel has only a resource-text setter, unlike OK.
     */
    public void setCancelButton(@StringRes int textId, View.OnClickListener listener) {
        cancelButton.setText(textId);
        cancelButton.setVisibility(View.VISIBLE);
        cancelListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, then passes the clicked button's view to the listener.
        if(view.getId() == R.id.butOK){
            dismiss();
            if (okListener != null) {
                okListener.onClick(view);
            }
        } else if(view.getId() == R.id.butCancel){
            dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(view);
            }
        }
    }
}
