/*
 * Shows a consent dialog whose body text carries two tappable links that open DeclareActivity,
 * plus disagree and agree buttons. onCreateView inflates the layout and wires both buttons to this
 * fragment's onClick. onActivityCreated then builds the linked text, sizes the window and sets
 * cancel behaviour. Agreeing stores a boolean preference before dismissing, while disagreeing only
 * dismisses.
 */
package com.mitabex.fongool.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitabex.fongool.R;
import com.mitabex.fongool.activity.DeclareActivity;
import com.mitabex.fongool.base.BaseDialogFragment;
import com.mitabex.fongool.utils.LocalUtil;
import com.mitabex.fongool.utils.PreferencesHelper;

public class DeclareDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Kept as a field because initTextView, which runs later from onActivityCreated, fills it
     * after onCreateView has looked it up.
     */
    private TextView tvContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_declare, container, false);
        // Drops the dialog title bar so only the inflated layout is shown.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView tvDisagree = view.findViewById(R.id.dialog_declare_tv_disagree);
        TextView tvAgree = view.findViewById(R.id.dialog_declare_tv_agree);
        tvContent = view.findViewById(R.id.dialog_declare_tv_content);
        tvDisagree.setOnClickListener(this);
        tvAgree.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If any of these is missing, the method returns early, leaving the default window size
        // and the plain layout text.
        if (getActivity() == null || getDialog() == null || getDialog().getWindow() == null) return;
        initTextView();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes come from the screen width; on a 1080 px wide screen the window is 864 px wide and
        // 1080 px tall.
        params.width = (dm.widthPixels * 4) / 5;
        params.height = dm.widthPixels;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(false);
    }

    private void initTextView() {
        // The returned value picks one of the hard-coded offset sets below, and any value not
        // listed falls through to the last branch.
        int languageType = LocalUtil.getLocaleLanguage(getActivity());
        int ds = 0;
        int de = 0;
        int ts = 0;
        int te = 0;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.dialog_string_declare_content));

        ClickableSpan csDeclare = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };
        ClickableSpan csPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getActivity(), DeclareActivity.class));
            }
        };

        // Offsets of the two links inside the localized text
        if (languageType == 0 || languageType == 1) {
            // Each branch gives start and end indexes into the localized string, ds to de for the
            // first link and ts to te for the second. They must match that locale's resource text,
            // or the links land on the wrong words; an end past the text length makes setSpan
            // throw.
            ds = 64;
            de = 68;
            ts = 71;
            te = 75;
        } else if (languageType == 3) {
            ds = 265;
            de = 289;
            ts = 293;
            te = 322;
        } else if (languageType == 6) {
            ds = 294;
            de = 318;
            ts = 323;
            te = 346;
        } else if (languageType == 4) {
            ds = 86;
            de = 92;
            ts = 93;
            te = 103;
        } else if (languageType == 8) {
            ds = 75;
            de = 93;
            ts = 101;
            te = 123;
        } else if (languageType == 7) {
            ds = 64;
            de = 92;
            ts = 97;
            te = 124;
        } else if (languageType == 5) {
            ds = 82;
            de = 88;
            ts = 91;
            te = 103;
        } else {
            ds = 205;
            de = 219;
            ts = 224;
            te = 238;
        }


        // End indexes are exclusive, so 64 to 68 covers four characters, and text typed at either
        // edge does not join the span.
        builder.setSpan(csDeclare, ds, de, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(csPrivacy, ts, te, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvContent.setText(builder);

        ForegroundColorSpan fcsDeclare = new ForegroundColorSpan(Color.parseColor("#303F9F"));
        ForegroundColorSpan fcsPrivacy = new ForegroundColorSpan(Color.parseColor("#303F9F"));

        // The same ranges get a colour span so the clickable words stand out from the rest of the
        // text.
        builder.setSpan(fcsDeclare, ds, de, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(fcsPrivacy, ts, te, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the links
        // would show but not respond.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(builder);
    }

    @Override
    public void onClick(View v) {
        // Agree needs the activity's application context for the preference write, so both buttons
        // do nothing without an activity.
        if (v == null || getActivity() == null) return;
        int id = v.getId();
        if (id == R.id.dialog_declare_tv_disagree) {
            dismiss();
        } else if (id == R.id.dialog_declare_tv_agree) {
            // 同意
            PreferencesHelper.putBooleanValue(getActivity().getApplicationContext(), "declare_agree_share_key", true);
            dismiss();
        }
    }
}
